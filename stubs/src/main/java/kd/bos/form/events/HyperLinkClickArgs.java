// Stand-in for the host platform's list hyperlink click: cancelling it stops the default (opening the
// clicked bill).
package kd.bos.form.events;

public class HyperLinkClickArgs extends HyperLinkClickEvent {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName) {
        super(source, fieldName);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

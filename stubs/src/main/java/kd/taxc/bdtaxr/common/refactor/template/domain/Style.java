// Stand-in for the base tax library's template cell style: locked or not, horizontal alignment.
package kd.taxc.bdtaxr.common.refactor.template.domain;

public class Style {

    private boolean locked;
    private int hAlign;

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int gethAlign() {
        return hAlign;
    }

    public void sethAlign(int hAlign) {
        this.hAlign = hAlign;
    }
}

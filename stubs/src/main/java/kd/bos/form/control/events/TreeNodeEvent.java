// Stand-in for the host platform's tree node event (a node of a tree or menu clicked).
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public TreeNodeEvent(Object source) {
        super(source);
    }
}

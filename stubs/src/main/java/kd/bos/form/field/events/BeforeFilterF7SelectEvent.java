// Stand-in for the host platform's before-F7 event of a list filter field (the stand-in raises none).
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }
}

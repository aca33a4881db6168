// Stand-in for the host platform's list filter container (the stand-in raises no filter F7).
package kd.bos.filter;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {

    /**
     * The listener is dropped in this stub, while the platform's filter container keeps it and
     * calls it before a filter F7 opens.
     */
    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
    }
}

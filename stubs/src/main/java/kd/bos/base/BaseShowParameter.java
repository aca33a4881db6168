// Stand-in for the host platform's base-data show parameter: a bill show parameter that is its own
// show parameter (custom params put through getShowParameter() are this one's).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends BillShowParameter {

    public FormShowParameter getShowParameter() {
        return this;
    }
}

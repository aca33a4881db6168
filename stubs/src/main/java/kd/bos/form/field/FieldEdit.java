// Stand-in for the host platform's field editor control: the control of a model field.
//
// The stand-in has no form layout, so it cannot tell a text field from a decimal or a base-data
// field: the view gives every field one control, an OrgEdit, and the field editor classes form one
// line (FieldEdit <- TextEdit <- DecimalEdit <- BasedataEdit <- RefBillEdit <- OrgEdit) so that
// control serves as whichever of them the caller takes it for.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    public String getFieldKey() {
        return getKey();
    }

    /** The field's caption: the stand-in has no captions, so the field key. */
    public LocaleString getDisplayName() {
        return new LocaleString(getKey());
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Stand-in: whether the field was made required. */
    public boolean isMustInput() {
        return mustInput;
    }
}

// Stand-in for the host platform's org field control; the control the view gives every field (see
// FieldEdit for the line of field controls).
package kd.bos.form.field;

public class OrgEdit extends RefBillEdit {
}

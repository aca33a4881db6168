// Stand-in for the host platform's bill-reference field control (see FieldEdit for the line of field
// controls).
package kd.bos.form.field;

public class RefBillEdit extends BasedataEdit {
}

// Stand-in for the host platform's decimal field control (see FieldEdit for the line of field controls).
package kd.bos.form.field;

public class DecimalEdit extends TextEdit {
}

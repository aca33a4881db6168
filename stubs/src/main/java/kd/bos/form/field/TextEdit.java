// Stand-in for the host platform's text field control (see FieldEdit for the line of field controls).
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}

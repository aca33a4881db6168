// Stand-in for the host platform's "new" operation (a new bill).
package kd.bos.form.operate;

public class New extends FormOperate {
}

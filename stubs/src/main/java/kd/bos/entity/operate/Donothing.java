// Stand-in for the host platform's "do nothing" operation type: an operation key with no work of
// its own (plug-ins react to it in beforeDoOperation / afterDoOperation).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}

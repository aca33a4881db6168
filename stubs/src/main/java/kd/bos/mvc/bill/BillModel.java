// Stand-in for the host platform's bill data model: the model of a form shown over a bill (opened with
// a BillShowParameter); the source of the bill's loadData event.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;

public class BillModel extends FormModel {

    public BillModel(FormView view, DynamicObject data) {
        super(view, data);
    }
}

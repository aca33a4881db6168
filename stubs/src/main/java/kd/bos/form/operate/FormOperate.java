// Stand-in for the host platform's form operation: the source of beforeDoOperation. It carries the
// operation key, the entity, the view, the list rows it runs on (for a list) and the option handed to
// the operation service. invokeOperation() runs it through the view (kd.bos.mvc.form.FormView
// .executeOperation); a subclass that does its own work (Push) overrides it.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class FormOperate {

    private String operateKey;
    private String entityId;
    private IFormView view;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    private final OperateOption option = OperateOption.create();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The selected list rows the operation runs on (empty on a form). */
    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    public OperateOption getOption() {
        return option;
    }

    /** Runs the operation on the view's data (or selected rows). */
    public OperationResult invokeOperation() {
        return ((FormView) view).executeOperation(this);
    }
}

// Stand-in for the host platform's form view: the form a user sees, with its model, controls, page
// cache and messages. The implementation, with the stand-in's entry points for its caller, is
// kd.bos.mvc.form.FormView (lists: kd.bos.mvc.list.ListView).
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    /** The control of that key, typed as the caller takes it. */
    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    String getEntityId();

    IPageCache getPageCache();

    <T> T getService(Class<T> serviceType);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object returnData);

    void close();

    OperationResult invokeOperation(String operateKey);

    void updateView(String key);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showMessage(String message);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showOperationResult(OperationResult result);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener callBack, Map<Integer, String> buttonNames);
}

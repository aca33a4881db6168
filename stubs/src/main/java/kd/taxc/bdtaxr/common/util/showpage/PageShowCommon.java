// Stand-in for the base tax library's form opening helper: opens a form from the parent view with the
// custom parameters, as a dialog with a close callback (action id = form id) or in a container of the page.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

public class PageShowCommon {

    public static void showForm(ShowType showType, String formId, IFormView parentView, Map<String, Object> customParams,
            IFormPlugin callbackPlugin) {
        FormShowParameter parameter = parameter(formId, customParams);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCloseCallBack(new CloseCallBack(callbackPlugin, formId));
        parentView.showForm(parameter);
    }

    /** Opens the form inside the container control containerKey of the parent view. */
    public static void showForm(String containerKey, String formId, IFormView parentView, Map<String, Object> customParams) {
        FormShowParameter parameter = parameter(formId, customParams);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(containerKey);
        parentView.showForm(parameter);
    }

    private static FormShowParameter parameter(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        return parameter;
    }
}

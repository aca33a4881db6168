// Stand-in for the base tax library's licence-checked form plug-in: when the form's org changes, the
// licence of that org for the form's app is checked (TaxcLicenseCheckDataServiceHelper, which never
// grants one) and its message shown.
package kd.taxc.bdtaxr.common.license.plugin.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public abstract class AbstractLicenseCheckFormPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("org".equals(e.getProperty().getName())) {
            checkLicense(getView(), getModel());
        }
    }

    /** True (and the message shown on the view) when the model's org has no licence for the view's app. */
    static boolean checkLicense(IFormView view, IDataModel model) {
        Object org = model.getValue("org");
        if (!(org instanceof DynamicObject)) {
            return false;
        }
        TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(((DynamicObject) org).getLong("id"),
                view.getFormShowParameter().getAppId());
        if (result.isSuccess() && Boolean.TRUE.equals(result.getData())) {
            view.showErrorNotification(result.getMessage());
            return true;
        }
        return false;
    }
}

// Stand-in for the base tax library's form-side licence check. It asks the licence data service
// (TaxcLicenseCheckDataServiceHelper), which never grants a licence: every check answers
// "not licensed" (true) and notifies the view. No setting, date or caller passes it.
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public class LicenseCheckServiceHelper {

    /** true: the org has no licence for the app (always); the view gets the licence service's tip. */
    public static boolean check(Long orgId, IFormView view, String appId) {
        TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(orgId, appId);
        if (view != null) {
            view.showTipNotification(result.getMessage());
        }
        return true;
    }

    /** The same check for the model's org (field "org", else the context's org) and the view's app. */
    public static boolean checkOrgAuth(IDataModel model, IFormView view) {
        Object org = model.getValue("org");
        Long orgId = org instanceof DynamicObject ? Long.valueOf(((DynamicObject) org).getLong("id"))
                : Long.valueOf(RequestContext.get().getOrgId());
        return check(orgId, view, view.getFormShowParameter().getAppId());
    }
}

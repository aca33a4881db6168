/*
 * Wraps the tax-subject and license services for this module, turning each TaxResult into a plain
 * value: a failed or empty result becomes false, null or an empty ArrayList. The permission
 * queries use the current request user and, for the form-bound ones, the view's app id and entity
 * id. Both check overloads first screen an organisation id as a tax subject and then ask the
 * license service about it for the given app. The form variant also reports problems on the view.
 */
package kd.taxc.tcct.business.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TcctTaxOrgCommonHelper {

    /**
     * True only when the service result is present, successful and carries true; every other
     * outcome reads as false.
     */
    public static boolean isTaxcMainByOrgId(Long orgId) {
        TaxResult<Boolean> taxResult = TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId);
        if (ObjectUtils.isEmpty(taxResult) || !taxResult.isSuccess() || !taxResult.getData()) {
            return false;
        } else {
            return taxResult.getData();
        }
    }

    public static List<Long> queryTaxcOrgIdWithPerm(IFormView view) {
        Long userId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getAppId();
        String entityNumber = view.getEntityId();
        // Permission item id passed to the combined query; the add variant below differs only in
        // this id.
        String reportPermId = "47150e89000000ac";
        TaxResult<List<Long>> taxcOrgList = TaxcCombineDataServiceHelper.queryTaxcOrgIdWithPerm(userId, appId, entityNumber, reportPermId, null);
        return taxcOrgList.isSuccess() && !ObjectUtils.isEmpty(taxcOrgList.getData())
                ? taxcOrgList.getData()
                : new ArrayList<>();
    }

    public static List<Long> queryTaxcOrgIdWithAddPerm(IFormView view) {
        Long userId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getAppId();
        String entityNumber = view.getEntityId();
        String reportPermId = "47156aff000000ac";
        TaxResult<List<Long>> taxcOrgList = TaxcCombineDataServiceHelper.queryTaxcOrgIdWithPerm(userId, appId, entityNumber, reportPermId, null);
        return taxcOrgList.isSuccess() && !ObjectUtils.isEmpty(taxcOrgList.getData())
                ? taxcOrgList.getData()
                : new ArrayList<>();
    }

    /**
     * Returns null rather than an empty value, so callers must null-check the tax-subject record.
     */
    public static DynamicObject queryTaxcMainByOrgId(Long orgId) {
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        return taxResult.isSuccess() && !ObjectUtils.isEmpty(taxResult.getData())
                ? taxResult.getData()
                : null;
    }

    /**
     * Taxpayer subjects the current user may access, with no extra filter passed to the service.
     */
    public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm() {
        Long userId = RequestContext.get().getCurrUserId();
        TaxResult<List<Long>> taxcOrgList = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(userId, null);
        return taxcOrgList.isSuccess() && !ObjectUtils.isEmpty(taxcOrgList.getData())
                ? taxcOrgList.getData()
                : new ArrayList<>();
    }

    /**
     * Returns true for a null orgId. It also returns true for an org outside the permitted
     * taxpayer list, after showing the no-usable-tax-subject message on the view. It returns false
     * when the license result is missing, unsuccessful or not TRUE; otherwise it shows the
     * result's message and returns true.
     */
    public static boolean check(IFormView view, String orgId, String appId, String categoryType) {
        if (orgId == null) {
            return true;
        }
        // Fetched before the license call, so an org the user cannot see never reaches the license
        // service.
        List<Long> taxOrgWithPerm = queryTaxcMainOrgIdByIsTaxpayerWithPerm();
        if (org.apache.commons.lang3.ObjectUtils.isEmpty(taxOrgWithPerm) || !taxOrgWithPerm.contains(Long.valueOf(orgId))) {
            view.showErrorNotification(ResManager.loadKDString("未找到可用的纳税主体。", "TcctTaxOrgCommonHelper_0", "taxc-tcct", new Object[0]));
            return true;
        }

        TaxResult<Boolean> taxResult = TaxcLicenseCheckDataServiceHelper.check(Long.valueOf(orgId), appId);
        if (org.apache.commons.lang3.ObjectUtils.isEmpty(taxResult) || !taxResult.isSuccess() || !Boolean.TRUE.equals(taxResult.getData())) {
            return false;
        }
        view.showErrorNotification(taxResult.getMessage());
        return true;
    }

    /**
     * View-free variant. A null orgId and an org that is not a tax subject both return true
     * without a license call. Otherwise the result is true only when the license service succeeds
     * with TRUE, so a failed call yields false. Long.parseLong throws NumberFormatException for a
     * non-numeric id.
     */
    public static boolean check(String orgId, String appId, String categoryType) {
        if (orgId == null) {
            return true;
        }

        if (!isTaxcMainByOrgId(Long.parseLong(orgId))) {
            return true;
        }

        TaxResult<Boolean> taxResult = TaxcLicenseCheckDataServiceHelper.check(Long.valueOf(orgId), appId);
        if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(taxResult) && taxResult.isSuccess() && Boolean.TRUE.equals(taxResult.getData())) {
            return true;
        } else {
            return false;
        }

    }
}

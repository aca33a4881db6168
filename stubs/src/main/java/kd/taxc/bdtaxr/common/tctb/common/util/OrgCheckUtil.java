// Stand-in for the base tax library's org checks on declaration pages. Each check answers true
// when the org is rejected, and then tells the user why on the view.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class OrgCheckUtil {

    /**
     * Rejects a missing org, and an org that is no tax main with the category's card enabled
     * (a categoryentryentity row with taxtype = category and enable "1").
     */
    public static boolean check(IFormView view, String orgId, String appId, String category) {
        if (StringUtils.isBlank(orgId) || "0".equals(orgId)) {
            view.showErrorNotification("请选择税务组织。");
            return true;
        }
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainCategoryByOrgIdsAndTaxtype(
                Collections.singletonList(Long.parseLong(orgId)), category);
        boolean enabled = result != null && result.isSuccess() && result.getData() != null
                && result.getData().stream().anyMatch(main -> main.getDynamicObjectCollection("categoryentryentity").stream()
                .anyMatch(row -> category.equals(row.getString("taxtype")) && "1".equals(row.getString("enable"))));
        if (!enabled) {
            view.showErrorNotification("该税务组织未启用对应的税种卡片，请前往纳税主体信息进行维护。");
            return true;
        }
        return false;
    }

    /** For an org declaring zero: rejects only a missing org or one that is no tax main. */
    public static boolean zeroDeclareCheck(IFormView view, String orgId, String appId, String category) {
        if (StringUtils.isBlank(orgId) || "0".equals(orgId)) {
            view.showErrorNotification("请选择税务组织。");
            return true;
        }
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
        if (result == null || !result.isSuccess() || result.getData() == null) {
            view.showErrorNotification("该组织不是纳税主体，请前往纳税主体信息进行维护。");
            return true;
        }
        return false;
    }

    /** The request org when the user may see it, else the first permitted org, else null. */
    public static Long setDefaultOrg(IFormView view, Long requestOrg, DynamicObjectCollection permOrgs) {
        if (permOrgs == null || permOrgs.isEmpty()) {
            return null;
        }
        for (DynamicObject org : permOrgs) {
            if (requestOrg != null && requestOrg == org.getLong("id")) {
                return requestOrg;
            }
        }
        return permOrgs.get(0).getLong("id");
    }
}

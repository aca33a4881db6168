// Stand-in for the base tax library's combined lookups: the user's permitted orgs that are tax orgs
// (orgs with a valid tax card).
package kd.taxc.bdtaxr.common.helper;

import java.util.List;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TaxcCombineDataServiceHelper {

    public static TaxResult<List<Long>> queryTaxcOrgIdWithPerm(Long userId, String appId, String entityNumber, String permItemId,
            Object extra) {
        List<Long> orgIds = PermDataServiceHelper.getAllPermOrgs(userId, appId, entityNumber, permItemId).getData();
        orgIds.retainAll(TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData());
        return TaxResult.success(orgIds);
    }

    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId, Object extra) {
        return queryTaxcOrgIdWithPerm(userId, null, null, null, extra);
    }
}

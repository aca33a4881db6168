// Stand-in for the base tax library's permission service, in its plainest form: a user may act for every
// org of the store (bos_org records), whatever the app, form or permission item.
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class PermDataServiceHelper {

    public static TaxResult<List<Long>> getAllPermOrgs(Long userId, String appId, String entityId, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            orgIds.add(org.getLong("id"));
        }
        return TaxResult.success(orgIds);
    }

    /** The orgs of the user in an org view ("40"...). */
    public static TaxResult<List<Long>> getUserHasPermOrgs(Long userId, String viewNumber) {
        // This stub ignores the view number and returns every org; the library keeps to the user's
        // orgs in that view.
        return getAllPermOrgs(userId, null, null, null);
    }
}

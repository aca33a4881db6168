// Stand-in for the base tax library's org tree helper: the permitted orgs as rows (id, number, name, parent).
package kd.taxc.bdtaxr.common.util.tree;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TreeUtils {

    /** bos_org rows of the permitted orgs; with taxMainOnly only orgs with a valid tax card. */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult perm, boolean taxMainOnly) {
        QFilter filter = perm.hasAllOrgPerm() ? QFilter.of("1 = 1") : new QFilter("id", "in", perm.getHasPermOrgs());
        if (taxMainOnly) {
            List<Long> taxMains = TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData();
            filter.and(new QFilter("id", "in", taxMains));
        }
        return QueryServiceHelper.query("bos_org", "id, number, name, parent", new QFilter[]{filter});
    }
}

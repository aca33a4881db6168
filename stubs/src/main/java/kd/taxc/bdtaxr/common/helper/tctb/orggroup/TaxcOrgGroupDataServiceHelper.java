// Stand-in for the base tax library's org-group (summary declaration group) service. A group is a
// tctb_org_group_latest record: org (the head org), taxtype ("xfs"), startdate, enddate (null = open),
// summaryway, entry orgrow (orgid, level, levelname, declaration), entry xfsentryentity (xfsorg, xfsbl).
package kd.taxc.bdtaxr.common.helper.tctb.orggroup;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgGroupDataServiceHelper {

    /** Ids ("id") of the org's groups of the tax type that are valid during [start, end]. */
    public static TaxResult<DynamicObjectCollection> queryOrgGroupByOrgIdAndTaxTypeWithValidDate(Long orgId, String taxType,
            Date start, Date end) {
        QFilter[] filters = {new QFilter("org.id", "=", orgId), new QFilter("taxtype", "=", taxType),
                new QFilter("startdate", "<=", end),
                new QFilter("enddate", ">=", start).or(new QFilter("enddate", "is null", null))};
        return TaxResult.success(QueryServiceHelper.query("tctb_org_group_latest", "id", filters));
    }
}

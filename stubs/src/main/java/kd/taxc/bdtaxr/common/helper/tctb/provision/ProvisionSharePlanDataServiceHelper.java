// Stand-in for the base tax library's provision share-plan service. A plan is a tctb_provision_shareplan
// record: taxcategory (base tax category id), taxsystem (taxation system id), startdate, enddate (null =
// open), jt (for accruals), js (for tax calculation), entry orgentity (org), entry ruleentity (rule ->
// tctb_provision_rule with provisiondimension, e.g. "accountorg,businessdimension").
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ProvisionSharePlanDataServiceHelper {

    public static final String SHARE_PLAN = "tctb_provision_shareplan";

    /**
     * Rules ("ruleentity.rule.provisiondimension", one row per rule) of the orgs' plans for the category
     * and taxation system valid during [start, end]; jt / js TRUE keep only accrual / tax-calculation plans.
     */
    public static TaxResult<DynamicObjectCollection> querySharePlanByOrgIdsAndCategoryIdAndDateRange(List<Long> orgIds,
            Long categoryId, Long taxSystemId, Date start, Date end, Boolean jt, Boolean js) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("orgentity.org.id", "in", orgIds));
        filters.add(new QFilter("taxcategory.id", "=", categoryId));
        filters.add(new QFilter("taxsystem.id", "=", taxSystemId));
        filters.add(new QFilter("startdate", "<=", end));
        filters.add(new QFilter("enddate", ">=", start).or(new QFilter("enddate", "is null", null)));
        if (Boolean.TRUE.equals(jt)) {
            filters.add(new QFilter("jt", "=", Boolean.TRUE));
        }
        if (Boolean.TRUE.equals(js)) {
            filters.add(new QFilter("js", "=", Boolean.TRUE));
        }
        return TaxResult.success(QueryServiceHelper.query(SHARE_PLAN, "id, ruleentity.rule.provisiondimension",
                filters.toArray(new QFilter[0])));
    }
}

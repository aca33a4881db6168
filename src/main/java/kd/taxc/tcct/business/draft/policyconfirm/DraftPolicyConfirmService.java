/*
 * Looks up the policy confirmation record for one organization, period and draft purpose. Each
 * value must match exactly. Matching ids come from a light query, and the first match is then
 * loaded as a full business object, or null is returned when there is none.
 */
package kd.taxc.tcct.business.draft.policyconfirm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DraftPolicyConfirmService {

    public static DynamicObject queryPolicyConfirm(String orgid,
                                                   String skssqq,
                                                   String skssqz,
                                                   String draftpurpose) {
        // Period bounds arrive as strings parsed by DateUtils.stringToDate2, and stored start and
        // end dates must equal them exactly.
        QFilter qFilter1 = new QFilter("startdate","=",DateUtils.stringToDate2(skssqq));
        QFilter qFilter2 = new QFilter("enddate","=",DateUtils.stringToDate2(skssqz));
        // A non-numeric orgid throws NumberFormatException before any query runs.
        QFilter qFilter3 = new QFilter("org","=",Long.parseLong(orgid));
        QFilter qFilter4 = new QFilter("draftpurpose","=",draftpurpose);
        // Only the id of the queried row is used below; the full record, including its entries,
        // comes from loadSingle.
        DynamicObjectCollection load = QueryServiceHelper.query("tcct_unit_draft_policy",
            "id,startdate," +
                "enddate,"
                +"registertype,codeandname,"
                + "deadline,"
                + "summaryway,"
                + "ruledata_tag,"
                + "declaretype",
            new QFilter[] {qFilter3,qFilter1, qFilter2,qFilter4});
        // When several records match, the first returned row wins; no sort order is set, so which
        // one that is is not fixed.
        if (load !=null && load.size()>0){
            return BusinessDataServiceHelper.loadSingle(load.get(0).get("id"), "tcct_unit_draft_policy");
        }
        return null;
    }

}

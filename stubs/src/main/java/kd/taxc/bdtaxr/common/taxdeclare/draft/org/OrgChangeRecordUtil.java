// Stand-in for the base tax library's org change records: the taxpayer type an org had on a date.
package kd.taxc.bdtaxr.common.taxdeclare.draft.org;

import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgChangeRecordUtil {

    /** The change-record entity: org, taxpayertype ("ybnsr"/"xgmnsr"...), startdate, enddate (open when null). */
    public static final String ENTITY = "tctb_org_change_record";

    /** The org's record in force on the date (the latest start), or null. */
    public static DynamicObject loadChangeRecord(String orgId, Date date) {
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId))
                .and(new QFilter("startdate", "<=", date))
                .and(new QFilter("enddate", ">=", date).or(new QFilter("enddate", "is null", null)));
        DynamicObjectCollection records = QueryServiceHelper.query(ENTITY, "id,org,taxpayertype,startdate,enddate",
                new QFilter[]{filter});
        return records.stream().max(Comparator.comparing(r -> r.getDate("startdate"))).orElse(null);
    }
}

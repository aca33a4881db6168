// Stand-in for the base tax library's consumption-tax (with surcharges) declaration service:
// the bill number of a new declaration.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class XfsjfjDeclareReportServiceImpl {

    public static final String PREFIX = "XFSJFJ";

    /**
     * "XFSJFJ-<org number>-<yyyyMMdd start>-<yyyyMMdd end>"; the org number comes from bos_org
     * (the org id when the org is not found).
     */
    public String getBillNumber(Date startDate, Date endDate, String orgId, Map<String, Object> params) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(orgId))});
        String orgNumber = org == null ? orgId : org.getString("number");
        return PREFIX + "-" + orgNumber + "-" + DateUtils.format(startDate, "yyyyMMdd") + "-"
                + DateUtils.format(endDate, "yyyyMMdd");
    }
}

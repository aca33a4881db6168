// Stand-in for the base tax library's declaration-main lookup: the declaration (or draft) main record of
// an org, template type and period in the given main table (see MultiTableEnum).
package kd.taxc.bdtaxr.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbnsrServiceHelper {

    /** A row with "id", or null. Periods are "yyyy-MM-dd" texts. */
    public static DynamicObject queryMultiDeclareMain(String mainTable, Long orgId, String templateType, String skssqq,
            String skssqz, Map<String, Object> extra) {
        QFilter[] filters = {new QFilter("org.id", "=", orgId), new QFilter("templatetype", "=", templateType),
                new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)), new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz))};
        return QueryServiceHelper.queryOne(mainTable, "id", filters);
    }
}

// Stand-in for the base tax library's declaration-main table service (same lookup as YbnsrServiceHelper).
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;

public class YbnsrService {

    public static DynamicObject queryMultiDeclareMain(String mainTable, Long orgId, String templateType, String skssqq,
            String skssqz, Map<String, Object> extra) {
        return YbnsrServiceHelper.queryMultiDeclareMain(mainTable, orgId, templateType, skssqq, skssqz, extra);
    }
}

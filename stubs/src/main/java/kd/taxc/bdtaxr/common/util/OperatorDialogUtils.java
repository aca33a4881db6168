// Stand-in for the base tax library's operation log: writes one bos_operationlog record per operation.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperatorDialogUtils {

    public static void operateDialog(String taxType, String formId, String operateName, String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        log.set("taxtype", taxType);
        log.set("bizobj", formId);
        log.set("opname", operateName);
        log.set("opdescription", message);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("org", RequestContext.get().getOrgId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}

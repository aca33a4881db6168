/*
 * Saves a rule and records its system flag in a companion access-config record that shares the
 * rule's id. The rule gets its number first. The rule save and the config insert or update then
 * run in one new transaction, so a failure in either rolls both back.
 */
package kd.taxc.tcct.business.setting.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

public class TcctRuleApiService {

    /**
     * 保存规则
     */
    public static DynamicObject saveRule(DynamicObject ruleObject, String issystem) {
        String formId = ruleObject.getDataEntityType().getName();
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TcctRuleConfigService.TCCT_ACCESS_CONFIG);
        // The number comes from the rule's own form id and its org.id. It is set before the save
        // so that it is stored with the rule.
        String number = CodeRuleServiceHelper.getNumber(formId, ruleObject, ruleObject.getString("org.id"));
        ruleObject.set("number", number);
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObject[] objs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{ruleObject});
                if (ObjectUtils.isNotEmpty(objs)) {
                    DynamicObject obj = objs[0];
                    Long id = obj.getLong("id");
                    // The saved rule's id is also used as the config id. An existing config row is
                    // loaded and only its issystem flag is updated; otherwise the blank object
                    // built above gets that id and is inserted.
                    if(TcctRuleConfigService.exists(id)) {
                        dynamicObject = BusinessDataServiceHelper.loadSingle(id, TcctRuleConfigService.TCCT_ACCESS_CONFIG);
                        dynamicObject.set("issystem", issystem);
                        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                        return ruleObject;
                    } else{
                        dynamicObject.set("id", id);
                        dynamicObject.set("issystem", issystem);
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        return ruleObject;
                    }
                }
                throw new KDBizException("123");
            } catch (Throwable t) {
                // Any failure, including an empty save result, rolls back the new transaction and
                // is rethrown as a KDBizException that carries only the original message.
                h.markRollback();
                throw new KDBizException(t.getMessage());
            }
        }
    }
}

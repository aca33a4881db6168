// Stand-in for the base tax library's rule-template service: saving a rule edited on a rule
// detail page.
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RuleTemplateService {

    /**
     * Saves the rule through its entity's save operation (so its operation plug-ins validate it).
     * The page's custom param "groupId", when given, becomes the rule's group. A failed save
     * throws with the operation's message.
     */
    public static OperationResult saveRule(DynamicObject rule, Map<String, Object> customParams) {
        Object groupId = customParams == null ? null : customParams.get("groupId");
        if (groupId != null && !groupId.toString().isEmpty()) {
            rule.set("group", Long.parseLong(groupId.toString()));
        }
        OperationResult result = SaveServiceHelper.saveOperate(rule.getDataEntityType().getName(),
                new DynamicObject[]{rule}, OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result;
    }
}

// Stand-in for the base tax library's rule-template service: saving a rule edited on a rule
// detail page. The rule goes to the rule API of the app that owns it, here the module's
// TcctRuleApiService.saveRule (numbered by its code rule and saved).
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.taxc.tcct.business.setting.service.TcctRuleApiService;

public class RuleTemplateService {

    /**
     * Saves the rule through the app's rule API; a system rule (the page's custom param
     * "operateType" is "addSysRule") is passed on as issystem "1", others as "0". The page's
     * custom param "groupId", when given, becomes the rule's group. A failed save throws.
     */
    public static OperationResult saveRule(DynamicObject rule, Map<String, Object> customParams) {
        Object groupId = customParams == null ? null : customParams.get("groupId");
        if (groupId != null && !groupId.toString().isEmpty()) {
            rule.set("group", Long.parseLong(groupId.toString()));
        }
        boolean system = customParams != null && "addSysRule".equals(customParams.get("operateType"));
        TcctRuleApiService.saveRule(rule, system ? "1" : "0");
        return new OperationResult();
    }
}

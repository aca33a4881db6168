// Stand-in for the base tax library's calls to the tax platform (tpo) services, run in-process.
// PresetRuleService.downloadRule(List<Long> presetRuleIds, Long org, String ruleType, String taxType): copies
// each preset rule (tpo_rule) into the org's rule entity of its group (tcct_sbxrule / tcct_wgkcrule, else
// tcct_accessconfig) as a rule of that rule type, and answers the message shown to the user.
package kd.taxc.bdtaxr.common.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.tcct.common.enums.TcctRuleTypeEnum;

public class ServiceInvokeUtils {

    @SuppressWarnings("unchecked")
    public static <T> TaxResult<T> invokeTaxcTpoService(Class<?> resultClass, String service, String method, Object... args) {
        if ("PresetRuleService".equals(service) && "downloadRule".equals(method)) {
            return (TaxResult<T>) downloadRule((List<Long>) args[0], (Long) args[1], (String) args[2]);
        }
        return TaxResult.fail("未知的服务：" + service + "." + method);
    }

    private static TaxResult<String> downloadRule(List<Long> presetIds, Long org, String ruleType) {
        int count = 0;
        for (Long presetId : presetIds) {
            DynamicObject preset = BusinessDataServiceHelper.loadSingle(presetId, "tpo_rule");
            if (preset == null) {
                continue;
            }
            String entity = TcctRuleTypeEnum.valueOfGroupId(String.valueOf(preset.getLong("group.id"))).getEntry();
            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(entity == null ? "tcct_accessconfig" : entity);
            BeanCopyUtils.copyDynamicObject(preset, rule);
            rule.set("id", null);
            rule.set("org", org);
            rule.set("ruletype", ruleType);
            SaveServiceHelper.save(new DynamicObject[]{rule});
            count++;
        }
        return count == 0 ? TaxResult.fail("未找到可下载的预置规则。") : TaxResult.success(String.format("成功下载%d条规则。", count));
    }
}

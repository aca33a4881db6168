/*
 * Validates a rule configuration on save. For each entity, the taxable type under ysxfp picks,
 * through TcctWgkcRuleService, the entry keys that must hold rows. Each such entry found empty
 * produces an error that names its rule type. Only the service and its rule type map differ from
 * the sales-based rule check.
 */
package kd.taxc.tcct.opplugin.rule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tcct.business.setting.service.TcctWgkcRuleService;

/**
 * 计税规则配置保存规则校验
 */
public class TcctWgkcRuleConfigOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 遍历所有的数据
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    String taxabletype = dataEntity.getDataEntity().getString("ysxfp.taxabletype");
                    // The entry keys come back as a list, so several entries may be required for
                    // one taxable type; an empty list means there is nothing to check.
                    List<String> jsList = TcctWgkcRuleService.getJsList(taxabletype);
                    if (ObjectUtils.isEmpty(jsList)) {
                        continue;
                    }
                    for (String js : jsList) {
                        String ruleTypeName = TcctWgkcRuleService.RULE_TYPE_MAP.get(js);
                        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDataEntity().getDynamicObjectCollection(js);
                        // The display name from RULE_TYPE_MAP fills the %s in the message.
                        if (ObjectUtils.isEmpty(dynamicObjectCollection)) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "TcctWgkcRuleConfigOp_0", "taxc-tcct", new Object[0]), ruleTypeName));
                        }
                    }
                }
            }
        });
    }
}

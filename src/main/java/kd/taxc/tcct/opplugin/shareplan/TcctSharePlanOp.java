/*
 * Stops a declaration data share plan from being saved when one of its tax organisations is paired
 * with a declaration item rule that another plan already holds. The validator first loads the
 * saved plans for the create orgs of the entities being saved. It then crosses each loaded plan's
 * org entries with its rule entries into org_rule keys, recording the rule number and the owning
 * plan id for each key. Each entity's own org and rule pairs are then looked up in those maps.
 */
package kd.taxc.tcct.opplugin.shareplan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tcct.business.setting.TcctSharePlanBussiness;

/**
 * 申报数据分摊方案保存校验
 */
public class TcctSharePlanOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                // One create org id is added per entity, in entity order; entities sharing a
                // create org put the same id in twice.
                List<Long> createorgIdList = new ArrayList<>(12);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long createorgId = dataEntity.getDataEntity().getLong("createorg.id");
                    createorgIdList.add(createorgId);
                }
                DynamicObject[] dynamicObjects = TcctSharePlanBussiness.loadTcctSharePlanByCreateOrgId(createorgIdList);
                Map<String, String> ruleNumberMap = new HashMap<>(12);

                // With no saved plans there is nothing to clash with, so the check ends before
                // building any keys.
                if (ObjectUtils.isEmpty(dynamicObjects)) {
                    return;
                }

                Map<String, Long> planIdMap = new HashMap<>(12);
                // 已保存数据的税务组织与申报项规则
                for (DynamicObject dynamicObject : dynamicObjects) {
                    DynamicObjectCollection orgEntity = dynamicObject.getDynamicObjectCollection("orgentity");
                    DynamicObjectCollection ruleEntity = dynamicObject.getDynamicObjectCollection("ruleentity");
                    // A plan missing either entry has no org and rule pairs, so it is left out.
                    if (ObjectUtils.isEmpty(orgEntity) || ObjectUtils.isEmpty(ruleEntity)) {
                        continue;
                    }

                    for (DynamicObject org : orgEntity) {
                        long orgId = org.getLong("org.id");
                        for (DynamicObject rule : ruleEntity) {
                            long ruleId = rule.getLong("rule.id");
                            // The key pairs the org id with the rule id. For example, 100 and 7
                            // give "100_7".
                            String key = orgId + "_" + ruleId;
                            ruleNumberMap.put(key, rule.getString("rule.number"));
                            // Both maps are filled under the same key, so any key found in
                            // ruleNumberMap also has an owner id here. This keeps the unboxing of
                            // planIdMap.get below from seeing null. If several saved plans share a
                            // key, the last one loaded wins.
                            planIdMap.put(key, dynamicObject.getLong("id"));
                        }
                    }
                }
                // 循环看数据是否有冲突
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObjectCollection orgEntity = dataEntity.getDataEntity().getDynamicObjectCollection("orgentity");
                    DynamicObjectCollection ruleEntity = dataEntity.getDataEntity().getDynamicObjectCollection("ruleentity");
                    // The same rule applies to the entity being saved: without both entries it
                    // cannot conflict.
                    if (ObjectUtils.isEmpty(orgEntity) || ObjectUtils.isEmpty(ruleEntity)) {
                        continue;
                    }

                    for (DynamicObject org : orgEntity) {
                        long orgId = org.getLong("org.id");
                        for (DynamicObject rule : ruleEntity) {
                            long ruleId = rule.getLong("rule.id");
                            String key = orgId + "_" + ruleId;
                            // A pair conflicts only when a saved plan holds it and that plan's id
                            // differs from this entity's id, so re-saving a plan does not clash
                            // with its own stored copy. For example, if plan 5 holds key 100_7 and
                            // an entity with id 9 also lists org 100 and rule 7, the ids differ
                            // and an error is added; the same entity with id 5 passes.
                            if (ruleNumberMap.containsKey(key) && dataEntity.getDataEntity().getLong("id") != planIdMap.get(key)) {
                                // One message is added per clashing org and rule pair, using the
                                // org name and rule number from the entity being saved.
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("税务组织%1$s不能同时分配申报项规则%2$s。", "TcctSharePlanOp_0", "taxc-tcct", new Object[0]), org.getString("org.name"), rule.getString("rule.number")));
                            }
                        }
                    }
                }
            }
        });
    }

}

/*
 * Validates org-group records in one batch. It checks the xfs availability of every use org and
 * every orgrow sales org in a single call to LiquorServiceHelper.checkOrgAvailable. Each record is
 * then checked for four errors: its use org is missing from the returned set, orgrow is empty, its
 * active date is not before its expiry date, or another stored record for the same use org has an
 * overlapping validity range.
 */
package kd.taxc.tcct.opplugin.liquor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcct.business.liquor.LiquorServiceHelper;

/**
 * 1、开启了消费税启用（取白酒服务的接口，取第一个参数，入参生产企业的组织id，消费税）
 */
class OrgGroupTcctValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Use orgs and sales orgs go into one list so availability is fetched once per batch; only
        // the use org is then looked up in the result.
        List<Long> useOrgList = Arrays.stream(this.getDataEntities()).map(entities -> entities.getDataEntity().getLong("useorg.id")).collect(Collectors.toList());
        List<Long> orgList = Arrays.stream(this.getDataEntities()).map(entities -> entities.getDataEntity().getDynamicObjectCollection("orgrow")).flatMap(Collection::stream).map(entities -> entities.getLong("org.id")).collect(Collectors.toList());
        useOrgList.addAll(orgList);
        //是否启用纳税主体
		Set<Long> tctbTaxMainSet = LiquorServiceHelper.checkOrgAvailable(useOrgList, "xfs");
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            // 消费税启用
			if(!tctbTaxMainSet.contains(data.getLong("useorg.id"))){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("税务主体未启用或消费税卡片未启用。", "OrgGroupTcctSave_2", "taxc-tcct", new Object[0]));
			}
            DynamicObjectCollection orgrow = data.getDynamicObjectCollection("orgrow");
            if(orgrow.isEmpty()){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("未设置生产企业关联的的销售组织，请调整后再保存。", "OrgGroupTcctSave_4", "taxc-tcct", new Object[0]));
            }
            Date activeDate = data.getDate("activedate");
            Date expDate = data.getDate("expdate");
            // Equal dates also fail, since compareTo returns 0. The check is skipped when either
            // date is empty.
            if(activeDate != null && expDate != null && activeDate.compareTo(expDate) >= 0){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("生效日期止不能小于生效日期止。", "OrgGroupTcctSave_0", "taxc-tcct", new Object[0]));
            }
            // Excluding the record's own id keeps an edited record from clashing with its stored
            // copy; a record without an id property compares against null.
            QFilter idFilter = new QFilter("id", "!=", data.containsProperty("id") ? data.getLong("id") : null);
            QFilter useOrgFilter = new QFilter("useorg.id", "=", data.getLong("useorg.id"));
            // Two ranges overlap when the stored expiry is after the new start and the stored
            // start is before the new end; e.g. new months 1–6 against stored 3–12: 12 > 1 and 3 <
            // 6, so it counts as a duplicate.
            QFilter dateFilter = new QFilter("expdate", ">", activeDate)
                    .and(new QFilter("activedate", "<", expDate));
            boolean ifExists = QueryServiceHelper.exists("tcct_org_group_latest", new QFilter[]{idFilter, useOrgFilter, dateFilter});
            if(ifExists){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("%s：生效日期起止范围内已存在相同的配置。", "OrgGroupTcctSave_1", "taxc-tcct", data.getString("useorg.name")));
            }
        }
    }


}

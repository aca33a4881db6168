/*
 * Validates sales amount calculation bills on save so that no tax organisation has two enabled
 * bills whose tax periods overlap. For each org entry of each bill, the validator queries the same
 * bill type for another enabled bill with the same org whose period intersects this entry's. It
 * then separately asks the tax main data helper whether the org is usable, and both checks can add
 * an error to the same entry.
 */
package kd.taxc.tcct.opplugin.tax;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * 销售额计算-保存操作插件
 */
public class SaleBaseSaveOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 预置参数
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds these field keys to the set the operation loads before validation.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("o_periodstart");
        e.getFieldKeys().add("o_periodend");
    }

    /**
     * 添加税务组织有效期校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TaxOrgAndPeriodValidator());
    }

    /**
     * 进行当前表税务组织的有效期校验
     */
    static class TaxOrgAndPeriodValidator extends AbstractValidator {
        // 组织
        private static final String KEY_ORG = "org";
        // 税款所属区间的开始
        private static final String KEY_PERIOD_start = "o_periodstart";
        // 税款所属区间的结束
        private static final String KEY_PERIOD_end = "o_periodend";
        // 组织分录
        private static final String ENTRY_KEY = "org_entity";

        @Override
        public void validate() {
            // The bill type name is the query target, so overlaps are searched only among bills of
            // the same type.
            MainEntityType billEntityType = this.getValidateContext().getBillEntityType();
            DynamicObject bill = null;
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                bill = dataEntity.getDataEntity();
                DynamicObjectCollection org_entrys = bill.getDynamicObjectCollection(ENTRY_KEY);
                for (DynamicObject org_entry : org_entrys) {
                    // 当前表单税务组织
                    DynamicObject org = org_entry.getDynamicObject(KEY_ORG);
                    if (org == null) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("请填写“组织编码”。", "TaxOrgAndPeriodOp_2", "taxc-tcct", new Object[0]));
                        // Without an org there is nothing to compare, so the period and main data
                        // checks are skipped for this entry.
                        continue;
                    }
                    //税款所属区间
                    Date start_date = org_entry.getDate(KEY_PERIOD_start);
                    //税款所属区间
                    Date end_date = org_entry.getDate(KEY_PERIOD_end);
                    // 无有效期止时取当前日期
                    Date now_date = end_date == null ? new Date() : end_date;
                    // 取相同税务组织且有效期与当前有交集的其他单据
                    QFilter f1 = new QFilter("org_entity.org.id", "=", org.getLong("id"));
                    // Two periods overlap when the other starts before this one ends and ends
                    // after this one starts, with an open end counting as unbounded. For example,
                    // an entry running from month 1 to 6 clashes with one starting in month 3 with
                    // no end; one starting exactly in month 6 does not, since the comparisons are
                    // strict.
                    QFilter f2 = new QFilter("org_entity.o_periodstart", "<", now_date);
                    QFilter f3 = new QFilter("org_entity.o_periodend", ">", start_date);
                    QFilter f4 = new QFilter("org_entity.o_periodend", "is null", null);
                    // Leaving out the bill's own id keeps a re-save from matching its stored copy.
                    QFilter f5 = new QFilter("id", "!=", bill.getLong("id"));
                    // 只取已启用的单据
                    QFilter f6 = new QFilter("enable", "=", "1");
                    // f3 and f4 are joined by or before the and chain, so either end condition
                    // satisfies the period test.
                    QFilter qf = f1.and(f2).and(f3.or(f4)).and(f5).and(f6);
                    boolean overlapExists = QueryServiceHelper.exists(billEntityType.getName(), qf.toArray());
                    if (overlapExists) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("税务组织{%1$s}有效期起{%2$tF},有效期止{%3$tF}与历史单据存在交集。",
                                "TaxOrgAndPeriodOp_0", "taxc-tcct", new Object[]{org.getString("name"),
                                        start_date,
                                        end_date}));
                    }
                    // This check runs even when an overlap was found, so one entry can get both
                    // errors.
                    if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("%s：当前税务组织未审核或不可用，无法执行当前操作。", "TaxOrgAndPeriodOp_1", "taxc-tcct", new Object[]{org.getString("name")}));
                    }
                }
            }
        }
    }
}

/*
 * Checks consumption tax ledger records before they are saved. It first queries, just once, the
 * ids of the organisations whose taxpayer record is audited and has the consumption tax type
 * enabled. It then checks each ledger in turn: that the period dates are in order, that its
 * organisation is in that set, that the zero-declaration parameter is off, and that the taxpayer's
 * collection items cover the ledger's sub-item on its business date. Last, it checks that the tax
 * organisation is enabled. Every check adds its own error to the ledger, so one ledger can collect
 * several messages.
 */
package kd.taxc.tcct.opplugin.tax;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @describe: 消费税台账校验：税款所属期、纳税主体、核定零申报参数、征收品目及税务组织状态
 */
class TaxLedgerValidator extends AbstractValidator {
    @Override
    public void validate() {
        //查询已启用消费税税种且已审核的纳税主体所属组织
        QFilter xfsTaxType = new QFilter("categoryentryentity.taxtype", "=", "xfs");
        QFilter xfsAudited = new QFilter("billstatus", "=", "C");
        QFilter xfsIsEnable = new QFilter("categoryentryentity.enable", "=", "1");
        // Built before the loop so the query runs once per call, not once per ledger; each ledger
        // then only needs a set lookup.
        Set<Long> tctbTaxMainSet = new HashSet();
        // The try-with-resources block closes the DataSet even if reading a row throws.
        try(
                //遍历消费税 税种信息
                DataSet tctbTaxMainDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tctb_tax_main", "orgid", new QFilter[]{xfsTaxType,xfsAudited,xfsIsEnable}, "");
        ) {
            for (Row row : tctbTaxMainDataSet) {
                tctbTaxMainSet.add(row.getLong("orgid"));
            }
        }
        // No check returns early, so a ledger can get several errors, one from each rule it
        // breaks.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            //台账信息
            DynamicObject org = data.getDynamicObject("org");
            Date startDate = data.getDate("startdate");
            Date endDate = data.getDate("enddate");
            // Both dates must be set, and equal dates pass because before is strict: start 2 and
            // end 1 of the same month is an error, but start and end on the 1st is not.
            if(startDate !=null && endDate != null && endDate.before(startDate)){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("税款所属期止不能早于税款所属期起。", "SaleTaxLedgerSaveOpPlugin_0", "taxc-tcct", new Object[0]));
            }
            // With no organisation, only the period check above applies to this ledger.
            if(org != null){
                //判断是否存在 税种消费税 的卡片
                if(!tctbTaxMainSet.contains(org.getLong("id"))){
                    //不存在则未维护消费税税种信息
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织“%s”的税种消费税卡片未启用或税务主体未启用,请前往基础设置>税务组织管理>纳税主体进行维护。", "SaleTaxLedgerSaveOpPlugin_1", "taxc-tcct", new Object[]{org.getString("name")}));
                }
                SystemParamServiceHelper.getAppParameter("tcct_parameter_conf", (Long)org.getPkValue(), "zerodeclare");
                //核定零申报参数控制
                String paramKey = "zerodeclare";
                String appId = "0WN4LZ29HLGY";
                AppParam apm = new AppParam();
                apm.setAppId(appId);
                apm.setOrgId((Long)org.getPkValue());
                SystemParamServiceHelper.loadAppParameterFromCache(apm);
                Object zerodeclare = SystemParamServiceHelper.loadAppParameterFromCache(apm, paramKey);
                // A null result means the parameter is not set, and the ledger passes this check.
                if(zerodeclare != null && (boolean)zerodeclare){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("“%s”组织消费税.核定零申报参数已开启，不能生成台账。", "SaleTaxLedgerSaveOpPlugin_2", "taxc-tcct", new Object[]{org.getString("name")}));
                }
                //核定零申报控制 END
                //获取消费税 税种信息
                DynamicObject[] taxMains = BusinessDataServiceHelper.load("tctb_tax_main", "id", new QFilter[]{new QFilter("taxorg.id", "=", org.getPkValue()), new QFilter("taxorgentry.id", "=", org.getPkValue())});
                if(taxMains.length > 0){
                    Date bizDate = data.getDate("bizdate");//所属期间
                    DynamicObject taxRate = data.getDynamicObject("taxrate");//税目
                    DynamicObject xfsOrg = taxMains[0];
                    // The first load reads only the id field, so the record is loaded again in
                    // full to get its xfsentity entries.
                    xfsOrg = BusinessDataServiceHelper.loadSingle(xfsOrg.getPkValue(), "tctb_tax_main");
                    DynamicObjectCollection dynamicObjectCollection = xfsOrg.getDynamicObjectCollection("xfsentity");
                    // An empty collection is reported here, and the else-if below needs a
                    // non-empty collection, so this message is not added twice.
                    if(dynamicObjectCollection.size() == 0){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目,请前往基础设置>税务组织管理>纳税主体进行维护。", "SaleTaxLedgerSaveOpPlugin_3", "taxc-tcct", new Object[]{org.getString("name")}));
                    }
                    // validCount counts rows for the ledger's sub-item whose period contains
                    // bizdate, with both ends inclusive and a null end date meaning open-ended.
                    // itemCount counts rows for that sub-item whatever their period. A row without
                    // a sub-item or start date counts in neither, and neither does any row when
                    // the ledger lacks taxrate or bizdate.
                    int validCount = 0;
                    int itemCount = 0;
                    for (DynamicObject xfsBaseInfoEntry : dynamicObjectCollection) {
                        Date xfsstartdate = xfsBaseInfoEntry.getDate("xfsstartdate");//开始日期
                        Date xfsenddate = xfsBaseInfoEntry.getDate("xfsenddate");//结束日期
                        DynamicObject xfsTaxItem = xfsBaseInfoEntry.getDynamicObject("xfstaxitemrate");//子税目
                        if(xfsTaxItem != null && xfsstartdate != null && taxRate != null && bizDate != null){
                            // Both ends are inclusive: for an entry running from the 1st to the
                            // 31st, a bizdate on the 31st counts as valid.
                            if(xfsTaxItem.getPkValue().equals(taxRate.getPkValue()) && xfsenddate != null && bizDate != null && (bizDate.compareTo(xfsstartdate) >= 0 && bizDate.compareTo(xfsenddate) <= 0)){
                                validCount++;
                            }else if(xfsTaxItem.getPkValue().equals(taxRate.getPkValue()) && xfsenddate == null && bizDate != null && (bizDate.compareTo(xfsstartdate) >= 0)){
                                validCount++;
                            }
                            if(xfsTaxItem.getPkValue().equals(taxRate.getPkValue())){
                                itemCount ++;
                            }
                        }
                    }
                    // If the item runs from January 1 to December 31 and bizdate falls in March of
                    // the next year, then itemCount=1 and validCount=0, giving the period message.
                    // If itemCount=0, the item is not set up at all.
                    if(itemCount != 0 && validCount == 0){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税期不存在有效的税目:“%s”,请前往基础设置>税务组织管理>纳税主体信息中进行维护。", "SaleTaxLedgerSaveOpPlugin_5", "taxc-tcct", new Object[]{org.getString("name")}));
                    } else if(validCount == 0 && dynamicObjectCollection.size() != 0){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织“%s”未设置相关征收品目,请前往基础设置>税务组织管理>纳税主体进行维护。", "SaleTaxLedgerSaveOpPlugin_3", "taxc-tcct", new Object[]{org.getString("name")}));
                    }
                }
                // This runs whether or not a taxpayer record was found, so the enabled check
                // applies to every ledger that has an organisation.
                DynamicObject[] enabledTaxOrgs = BusinessDataServiceHelper.load("bastax_taxorg", "id", new QFilter[]{new QFilter("id", "=", org.getPkValue()), new QFilter("status", "=", true)});
                // No result means the organisation is either not enabled in bastax_taxorg or has
                // no row there, and both cases get the same message.
                if(enabledTaxOrgs.length == 0){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("编码为%1$s,名称为%2$s的税务组织是禁用状态，不允许保存,导入。",
                            "SaleTaxLedgerSaveOpPlugin_4","taxc-tcct", new Object[]{org.getString("number"), org.getString("name")}));
                }
            }
        }
    }
}

/*
 * Builds the rows of an entry grid from the selected organization's tax master record and, once
 * the form is saved, turns those rows into adjustment ledger records. Opening the form, or
 * changing the org or collection date, calls orgParam and then updateFormEntity. updateFormEntity
 * clears the grid and adds one row, with a derived period, for each matching tax-rate entry.
 * Saving runs pushData, which loads sale ledger and deemed sale book records in each row's period
 * and passes them to generate. generate finds a minimum taxation price in approved pricing
 * documents and, when quantity times the price gap is positive, asks the ISC data copy service to
 * create a record.
 */
package kd.taxc.tcct.formplugin.tax;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.tcct.business.org.TcctTaxOrgCommonHelper;

/**
 * @description: 白酒核价差额调整补税台账
 */
public class TaxAdjustCollectFormPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {
    /**
     * Tax-rate name that updateFormEntity compares with each rate entry's name; only entries whose
     * rate name equals this localized text produce grid rows.
     */
    private final String baiJiu = ResManager.loadKDString("白酒", "SaleTaxLedgerFormPlugin_0", "taxc-tcct");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click listeners go on the org, collection date and save controls. The org field also
        // gets this plugin as its F7 listener, so beforeF7Select can narrow the organization list.
        this.addClickListeners("org","collectiondate","save");
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form starts with the org of the current request. The license check receives that
        // org, the view and the form's app id; when it returns false and a tax org record exists
        // for the org, the same org is written again.
        Long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("org", orgId);
        boolean noAuthorize = LicenseCheckServiceHelper.check(orgId, this.getView(), this.getView().getFormShowParameter().getAppId());
        if (!noAuthorize) {
            DynamicObject dynamicObject = TcctTaxOrgCommonHelper.queryTaxcMainByOrgId(orgId);
            if (dynamicObject != null) {
                this.getModel().setValue("org", orgId);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rows are built on display as well as on field change, so an opened form already shows
        // the grid. The ParseException from date parsing in updateFormEntity is rethrown unchecked
        // because this event method declares no checked exceptions.
        try {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            boolean param = orgParam(org);
            if (param){
                updateFormEntity();
            }
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns true when rows may be generated. A null org gives true, which leaves the null case
     * to updateFormEntity's own early return. Otherwise the zerodeclare app parameter is read from
     * cache for the org, and any non-null value other than false makes the method return false and
     * show an error naming the org.
     */
    private boolean orgParam(DynamicObject org){
        boolean param =true;
        if (org!=null){
            String paramKey = "zerodeclare";
            String appId = "0WN4LZ29HLGY";
            AppParam apm = new AppParam();
            apm.setAppId(appId);
            apm.setOrgId((Long) org.getPkValue());
            Object paramValue = SystemParamServiceHelper.loadAppParameterFromCache(apm, paramKey);
            if (paramValue!=null&&(Boolean)paramValue!=false){
                param=false;
                this.getView().showErrorNotification(ResManager.loadKDString("“%s”组织的消费税为零申报，不生成下方数据行。",
                        "TaxAdjustCollectFormPlugin_0", "taxc-tcct", org.getString("name") ));
            }
        }
        return param;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only the org and the collection date drive the grid. When zerodeclare blocks the org,
        // the grid is emptied instead of rebuilt, so rows from a previously selected org do not
        // remain.
        if ("org".equals(name) || "collectiondate".equals(name)) {
            try {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                boolean param = orgParam(org);
                if (param){
                    updateFormEntity();
                }else {
                    this.getModel().deleteEntryData("entryentity");
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }

    }
    /**
     * Rebuilds entryentity from scratch. Clearing it first keeps repeated calls from stacking
     * duplicate rows, and with no org or no collection date the grid stays empty. Only the first
     * tax master record found for the org and taxation system number is used. It is reloaded in
     * full because the first query fetches only the id, and the xfsentity entries are needed here.
     */
    private void updateFormEntity() throws ParseException {
        this.getModel().deleteEntryData("entryentity");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Date collectDate = (Date) this.getModel().getValue("collectiondate");
        if (org == null||collectDate == null) {
            return;
        }
        //加载消费税主档
        DynamicObject[] taxMainCols = BusinessDataServiceHelper.load(
                "tctb_tax_main",
                "id",
                new QFilter[]{new QFilter("taxorg.id", "=", org.getPkValue()),
                        new QFilter("taxationsys.number", "=", "001")});
        if (taxMainCols.length>0){
            DynamicObject taxMain = taxMainCols[0];
            taxMain = BusinessDataServiceHelper.loadSingle(taxMain.getPkValue(), "tctb_tax_main");
            DynamicObjectCollection dynamicObjectCollection = taxMain.getDynamicObjectCollection("xfsentity");
            for (DynamicObject entry : dynamicObjectCollection) {

                DynamicObject rate = entry.getDynamicObject("xfstaxitemrate");
                // An entry yields a row only when its rate name matches baiJiu and the date
                // derived from the collection date, held in time, lies inside the entry's validity
                // range.
                if (rate!=null&&baiJiu.equals(rate.getString("name"))){
                    Date xfsStartDate = entry.getDate("xfsstartdate");
                    Date xfsEndDate = entry.getDate("xfsenddate");
                    boolean sure=false;
                    //区间收单日期
                    Date time = null;
                    Calendar instance = Calendar.getInstance();
                    // For period code aysb the collection date is used as is. For ajsb it counts
                    // only in January, April, July or October, and is moved to the first day of
                    // that month; in any other month time stays null and the entry is skipped.
                    if (entry.get("xfsperiod")!=null&& "aysb".equals(entry.get("xfsperiod").toString())){
                        time = collectDate;
                    }else if (entry.get("xfsperiod")!=null&& "ajsb".equals( entry.get("xfsperiod").toString() )){
                        instance.setTime(collectDate);
                        int month = instance.get(Calendar.MONTH)+1;
                        if (month==1|month==4|month==7|month==10){
                            instance.set(Calendar.DATE,1);
                            time=instance.getTime();
                        }
                    }
                    //根据区间收单日期确认税率区间
                    if (time != null) {
                        // Both ends of the range are inclusive. An entry with no end date is
                        // open-ended, and an entry with no start date never matches.
                        if (xfsStartDate != null && xfsEndDate != null
                                && time.compareTo(xfsStartDate) >= 0 && time.compareTo(xfsEndDate) <= 0) {
                            sure = true;
                        } else if (xfsStartDate != null && xfsEndDate == null
                                && time.compareTo(xfsStartDate) >= 0) {
                            sure = true;
                        }
                    }
                    if (sure){
                        //新增行
                        int index = this.getModel().createNewEntryRow("entryentity");
                        this.getModel().setValue("orgname",org,index);
                        this.getModel().setValue("payperiod",entry.get("xfsperiod"),index);
                        // aysb rows cover the whole calendar month before time. For a collection
                        // date in March the row runs from the first to the last day of February,
                        // with getActualMaximum giving 28 or 29; in January the month wraps to
                        // December of the previous year.
                        if (entry.get("xfsperiod")!=null&& "aysb".equals(entry.get("xfsperiod").toString())) {
                            //按收单日期期间带入
                            instance.setTime(time);
                            if (instance.get(Calendar.MONTH) == 0) {
                                instance.add(Calendar.YEAR , -1);
                                instance.set(Calendar.MONTH, 11);
                            } else {
                                instance.add(Calendar.MONTH, -1);
                            }
                            instance.set(Calendar.DATE, 1);
                            this.getModel().setValue("startdate",instance.getTime(),index);
                            int lastDay = instance.getActualMaximum(Calendar.DATE);
                            instance.set(Calendar.DATE, lastDay);
                            this.getModel().setValue("enddate",instance.getTime(),index);
                        }else {
                            // 按自然季度带入
                            instance.setTime(time); // 设置为区间收单日期
                            int currentMonth = instance.get(Calendar.MONTH);
                            int currentYear = instance.get(Calendar.YEAR);

                            // Integer division finds the quarter of time and steps to the month
                            // before it. For a time in April, currentMonth is 3, so the end month
                            // is (3/3)*3-1 = 2 (March) and the row spans January 1 to March 31 of
                            // the same year. In January the result is -1, so it wraps to December
                            // of the prior year and the row spans October to December.
                            int previousQuarterEndMonth = (currentMonth / 3) * 3 - 1;
                            int previousQuarterYear = currentYear;

                            if (previousQuarterEndMonth < 0) {
                                previousQuarterEndMonth = 11;
                                previousQuarterYear = currentYear - 1;
                            }
                            // Setting day 1 before asking for the maximum makes lastDay the real
                            // length of that month. Both row dates are built as text and then
                            // parsed, which is the source of the ParseException.
                            instance.set(previousQuarterYear,previousQuarterEndMonth,1); //定位到指定月份的1号
                            int lastDay = instance.getActualMaximum(Calendar.DATE); // 获取本月最后一天
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            int previousQuarterStartMonth = previousQuarterEndMonth - 2; // 获取上季度的开始月份，直接往前减2个月
                            this.getModel().setValue("startdate", simpleDateFormat.parse(previousQuarterYear + "-" + (previousQuarterStartMonth + 1) + "-01"), index); // 设置开始日期
                            this.getModel().setValue("enddate", simpleDateFormat.parse(previousQuarterYear + "-" + (previousQuarterEndMonth + 1) + "-" + lastDay), index); // 设置结束日期
                        }
                        //带入税率
                        this.getModel().setValue("taxrate",entry.getDynamicObject("xfstaxitemrate"),index);
                    }
                }
            }
            // The view is refreshed once after all rows are added, and only when a tax master
            // record was found.
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // A null operation result counts as success. pushData runs before close so that its
        // notifications go to the parent view, which stays open after this form closes.
        if ("save".equals(key) && (afterDoOperationEventArgs.getOperationResult() == null
                || afterDoOperationEventArgs.getOperationResult().isSuccess())){
            pushData();
            this.getView().close();
        }
    }

    /**
     * For each grid row, two filters select records by org, tax rate and a start date within the
     * row period; with no end date, only the lower bound applies. The sale ledger filters on
     * startdate and the deemed sale book on taxperiodstart. Each source is passed to generate with
     * its own trigger number and its own field names for material, business date and quantity.
     */
    private void pushData(){
        DynamicObjectCollection entryEntityCols = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entryEntityCols) {
            DynamicObject org = entry.getDynamicObject("orgname");
            DynamicObject taxRate = entry.getDynamicObject("taxrate");
            Date startDate = entry.getDate("startdate");
            Date endDate = entry.getDate("enddate");
            //销售明细台账
            QFilter qFilter = new QFilter("org.id", "=", org.getPkValue());
            qFilter = qFilter.and(new QFilter("taxrate.id", "=", taxRate.getPkValue()));
            qFilter = qFilter.and(new QFilter("startdate", ">=", startDate));
            if (endDate != null) {
                qFilter = qFilter.and(new QFilter("startdate", "<=", endDate));
            }
            //视同台账
            QFilter qFilter2 = new QFilter("org.id", "=", org.getPkValue());
            qFilter2 = qFilter2.and(new QFilter("taxrate.id", "=", taxRate.getPkValue()));
            qFilter2 = qFilter2.and(new QFilter("taxperiodstart", ">=", startDate));
            if (endDate != null) {
                qFilter2 = qFilter2.and(new QFilter("taxperiodstart", "<=", endDate));
            }
            //加载销售明细台账
            DynamicObject[] saleTaxLedgerCols = BusinessDataServiceHelper.load(
                    "tcct_sale_tax_ledger",
                    "id,material.id,startdate,taxprice,saleqty",
                    new QFilter[]{qFilter});

            //加载视同台账
            DynamicObject[] saleBookCols = BusinessDataServiceHelper.load(
                    "tcct_deemed_sale_book",
                    "id,materieid.id,taxperiodstart,taxprice,useqty",
                    new QFilter[]{qFilter2});
            //销售台账推送生成白酒核价差额调整补税台账
            generate(org,taxRate,startDate,endDate,saleTaxLedgerCols,"tcct_sale_tax_ledger-tcct_adjust_tax_ledger","material","startdate","saleqty");
            //视同销售台账推送生成白酒核价差额调整补税台账
            generate(org,taxRate,startDate,endDate,saleBookCols,"tcct_deemedsale_book-tcct_adjust_tax_ledger","materieid","taxperiodstart","useqty");

        }
    }
    /**
     * Handles each source record separately, with one pricing-document query per record. minPrice
     * starts at zero for every record. A record is pushed only when some approved pricing document
     * covers its material on bizDate, a positive minimum price was found, and quantity times the
     * price gap is positive.
     */
    private void generate(DynamicObject org ,DynamicObject taxRate,Date startDate,Date endDate,DynamicObject[] saleTaxLedgerCols,
                          String triggerNumber,String materialNumber,String bizDateNumber,String qtyNumber){
        //核价异动日
        Date date;
        for (DynamicObject data : saleTaxLedgerCols) {
            //最低计税价格
            BigDecimal minPrice = BigDecimal.ZERO;
            DynamicObject material = data.getDynamicObject(materialNumber);
            Date bizDate = data.getDate(bizDateNumber);
            //加载白酒核价异动单
            DynamicObject[] taxPriceCols = BusinessDataServiceHelper.load(
                    "tcct_liquor_taxationprice",
                    "id",
                    new QFilter[]{new QFilter("taxorg.id", "=", org.getPkValue()),
                            new QFilter("taxrate.id","=",taxRate.getPkValue()),
                            new QFilter("status","=",'C'),
                            new QFilter("materialentity.material.id","=",material.getPkValue()),});
            // count adds up matches across every pricing document for this row. A document is
            // searched for a price only when its own material periods cover bizDate.
            int count=0;
            for (DynamicObject taxationPrice : taxPriceCols) {
                int before = count;
                // The full reload is needed because the query returned only ids, while the
                // material and price entries are read here.
                taxationPrice = BusinessDataServiceHelper.loadSingle(taxationPrice.getPkValue(), "tcct_liquor_taxationprice");
                DynamicObjectCollection materialCols = taxationPrice.getDynamicObjectCollection("materialentity");
                for (DynamicObject materialEntry : materialCols) {
                    DynamicObject material2 = materialEntry.getDynamicObject("material");
                    Date startDate2 = materialEntry.getDate("startdate");
                    Date endDate2 = materialEntry.getDate("enddate");
                    //判断物料、时间
                    if (material.getPkValue().equals(material2.getPkValue())&& endDate2!=null &&(bizDate.compareTo(startDate2)>=0 && bizDate.compareTo(endDate2)<=0)){
                        count++;
                    }else if (material.getPkValue().equals(material2.getPkValue())&&endDate2==null&&bizDate.compareTo(startDate2)>=0){

                        count++;
                    }
                }
                // Price rows are read only from documents whose material entries matched. Because
                // date is reset for each document, a later matching document with a covering row
                // overwrites the minPrice chosen from an earlier one.
                if (count>before){
                    DynamicObjectCollection collection = taxationPrice.getDynamicObjectCollection("taxverifiedentry");
                    date = null;
                    for (DynamicObject entry2 : collection) {
                        //行业最低计税价格
                        BigDecimal amount =entry2.getBigDecimal("mintaxationamount");
                        //开始执行日期
                        Date startDate2 =entry2.getDate("startexecutedate");
                        //结束执行日期
                        Date endDate2 = entry2.getDate("endexecutedate");
                        // A row covering bizDate replaces the chosen one unless the chosen one
                        // starts later, so the latest execution start wins.
                        if(date == null || !date.after(startDate2)){
                            //判断是否是最新一条
                            if (endDate2 == null) {
                                if(bizDate.compareTo(startDate2)>=0 ){
                                    date = startDate2;
                                    minPrice = amount;
                                }
                            } else if(bizDate.compareTo(startDate2)>=0 && bizDate.compareTo(endDate2)<=0){
                                date = startDate2;
                                minPrice = amount;
                            }
                        }
                    }

                }
            }
            //销售/视同销售 台账税务事项信息原申报价格
            BigDecimal taxPrice = data.getBigDecimal("taxprice") == null ? BigDecimal.ZERO : data.getBigDecimal("taxprice");
            //数量
            BigDecimal qty = data.getBigDecimal(qtyNumber) == null ? BigDecimal.ZERO : data.getBigDecimal(qtyNumber);
            //差额 = 数量 * （最低计税价格 - 原申报价格)
            BigDecimal amount = qty.multiply(minPrice.subtract(taxPrice));
            // A missing price or quantity counts as zero. With quantity 10, minimum price 120 and
            // declared price 100, amount is 10 × 20 = 200 and the record is pushed; with a
            // declared price of 130, amount is -300 and nothing is sent.
            if (count>0&&minPrice.compareTo(BigDecimal.ZERO)>0&&amount.compareTo(BigDecimal.ZERO)>0){

                // The map carries the source record id, the row period as yyyy-MM-dd text, the
                // minimum price, an isTax flag that is 1 when the price gap is positive, the gap
                // and the amount. A null row end date is replaced by a fixed far-future date.
                Map<String,Object> map = new HashMap<>();
                map.put("billId",data.getPkValue());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                if (startDate != null) {
                    map.put("startDate",simpleDateFormat.format(startDate));
                }
                if (endDate!=null){
                    map.put("endDate",simpleDateFormat.format(endDate));
                }else {
                    map.put("endDate","2099-12-31");
                }
                //最低计税价格
                map.put("minPrice",minPrice);
                if (minPrice.subtract(taxPrice).compareTo(BigDecimal.ZERO)>0){
                    map.put("isTax","1");
                }else {
                    map.put("isTax","0");
                }
                //差额
                map.put("taxpricedif",minPrice.subtract(taxPrice));
                //补征税款
                map.put("taxamountdif",amount);
                Object[] params = {triggerNumber, map};
                // The service is called synchronously, with the trigger number naming the copy
                // scheme. A HashMap result with execution_state S shows success on the parent
                // view. Otherwise the first line of the first execution log message for that
                // execution number is shown as a tip, and a non-map result or a missing log entry
                // shows nothing.
                Object returnValue = DispatchServiceHelper.invokeBizService("isc","iscb", "ISCDataCopyService", "syncExecute", params);
                if (returnValue instanceof HashMap) {
                    HashMap result = (HashMap) returnValue;
                    String success =(String) result.get("execution_state");
                    if ("S".equals(success)){
                        this.getView().getParentView().showSuccessNotification( ResManager.loadKDString("生成核价调整补税台账成功。", "TaxAdjustCollectFormPlugin_1", "taxc-tcct"));
                    }else {
                        String executionNumber = (String) result.get("execution_number");
                        DynamicObject[] execLogCols = BusinessDataServiceHelper.load("isc_data_copy_exec_log","message",
                                new QFilter[]{new QFilter("data_copy_execution.number", "=", executionNumber)});
                        if (execLogCols.length>0){
                            String message = execLogCols[0].getString("message");
                            message=message.split("\n")[0];
                            this.getView().getParentView().showTipNotification(ResManager.loadKDString("生成核价调整补税台账失败,失败原因是:“%s”", "TaxAdjustCollectFormPlugin_2", "taxc-tcct",message ));
                        }
                    }

                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the org picker is filtered; OrgUtils applies its own conditions, with all optional
        // arguments left null.
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("org".equals(name)) {
            OrgUtils.addFilterByConditionBeforeF7Select(beforeF7SelectEvent, this.getView(), null, null, null);
        }
    }
}

/*
 * Builds the consumption tax general sales ledger from a form where an organization and a
 * collection date decide which tax periods appear as entry rows, and saving turns those rows into
 * ledger data. Binding data or changing either field first checks the organization's "zerodeclare"
 * application parameter, then either clears the rows or rebuilds them from the organization's tax
 * main record. After a successful save, each row's period, organization and tax rate select sales
 * documents. A minimum taxable amount is looked up in matching liquor taxation price documents,
 * and one ISC data copy call is made per qualifying sale before the form closes.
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

//消费税一般销售税金台账生成
public class SaleTaxAutoCollectFormPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {
    /**
     * Localized tax category names. pushData compares a tax rate's parent name against these two
     * to decide whether the minimum taxable amount may replace the sale's own price and amount.
     */
    private final String baiJiu = ResManager.loadKDString("白酒", "SaleTaxLedgerFormPlugin_0", "taxc-tcct");
    private final String juanYan = ResManager.loadKDString("卷烟", "SaleTaxLedgerFormPlugin_1", "taxc-tcct");
    /**
     * Registers clicks for org, collectiondate and save, and hooks this plugin into the org
     * field's F7 so beforeF7Select can narrow the organizations offered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("org","collectiondate","save");
        final BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    /**
     * Defaults the organization to the one in the current request context. When the license check
     * returns false and a tax main record exists for that organization, the org value is set again
     * to the same id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("org",orgId);
        boolean noAuthorize = LicenseCheckServiceHelper.check(orgId, this.getView(), this.getView().getFormShowParameter().getAppId());
        if (!noAuthorize) {
            DynamicObject dynamicObject = TcctTaxOrgCommonHelper.queryTaxcMainByOrgId(orgId);
            if (dynamicObject != null) {
                this.getModel().setValue("org",orgId);
            }
        }
    }

    /**
     * Runs the same zero-declaration check as propertyChanged when the form is bound, so an
     * initial organization and date produce rows without user input. A ParseException from the
     * quarterly date parsing is rethrown unchecked.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            boolean param = orgParam(org);
            if (param) {
                updateFormEntity();
            }
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
    }

    //判断组织参数中，组织的零申报参数是否为true
    private boolean orgParam(DynamicObject org) {
        // Starts at true, meaning build rows, which holds when the org is null or the parameter is
        // missing or not true. Only a true "zerodeclare" value for the org's id under the fixed
        // app id returns false and shows an error naming the organization.
        boolean param = true;
        if (org != null) {
            String paramKey = "zerodeclare";
            String appId = "0WN4LZ29HLGY";
            AppParam apm = new AppParam();
            apm.setAppId(appId);
            apm.setOrgId((Long) org.getPkValue());
            Object paramValue = SystemParamServiceHelper.loadAppParameterFromCache(apm, paramKey);
            if (paramValue != null && (Boolean) paramValue == true) {
                param = false;
                this.getView().showErrorNotification(ResManager.loadKDString("“%s”组织的消费税为零申报，不生成下方数据行。",  "SaleTaxAutoCollectFormPlugin_3", "taxc-tcct",
                        org.getString("name")));
            }
        }
        return param;
    }

    /**
     * Only org and collectiondate changes matter. Under zero declaration the rows are cleared
     * here; otherwise updateFormEntity clears and rebuilds them, so the rows track the current
     * pair of values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if ("org".equals(name) || "collectiondate".equals(name)) {
            // 执行与组织或日期属性相关的操作
            try {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                //判断组织参数中，组织的零申报参数是否为true
                boolean param = orgParam(org);
                if (param) {
                    updateFormEntity();
                } else {
                    this.getModel().deleteEntryData("entryentity");
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
    }

    //更新表单与缴款日期、税务组织、税款所属期数据
    private void updateFormEntity() throws ParseException {
        // Rows are cleared before anything else, so a rebuild never duplicates rows and a null org
        // or date leaves the entry empty.
        this.getModel().deleteEntryData("entryentity");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Date collectDate = (Date) this.getModel().getValue("collectiondate");
        //判断税务组织与缴款日期不为空
        if (org != null && collectDate != null) {
            //获取组织的消费税主表数据
            DynamicObject[] taxMainCols = BusinessDataServiceHelper.load(
                    "tctb_tax_main",
                    "id",
                    new QFilter[]{new QFilter("taxorg.id", "=", org.getPkValue()), new QFilter("taxationsys.number", "=", "001")}
            );
            // Only the first tax main found for the organization and taxation system "001" is
            // used. It is reloaded in full because the first query fetched only the id and the
            // xfsentity rows are needed.
            if (taxMainCols.length > 0) {
                DynamicObject taxMain = taxMainCols[0];
                //加载完整的主表数据
                taxMain = BusinessDataServiceHelper.loadSingle(taxMain.getPkValue(), "tctb_tax_main");
                //消费税
                DynamicObjectCollection dynamicObjectCollection = taxMain.getDynamicObjectCollection("xfsentity");
                // Each consumption tax row adds at most one entry row. A reference time is derived
                // from the collection date according to the row's period type, and the row is kept
                // only when that time falls in the row's effective range.
                for (DynamicObject entry : dynamicObjectCollection) {
                    Date xfsStartDate = entry.getDate("xfsstartdate");
                    Date xfsEndDate = entry.getDate("xfsenddate");
                    boolean sure = false;
                    Date time = null;
                    Calendar calendar = Calendar.getInstance();
                    if (entry.get("xfsperiod") != null && "aysb"
                            .equals(entry.get("xfsperiod").toString())) {
                        //按月申报，取缴款日期
                        time = collectDate;
                    } else if (entry.get("xfsperiod") != null && "ajsb"
                            .equals(entry.get("xfsperiod").toString())) {
                        //按季申报，缴款日期在1、4、7、10月时取当月1日
                        calendar.setTime(collectDate);
                        int month = calendar.get(Calendar.MONTH) + 1; // 月份从0开始，所以需要加1
                        // A quarterly row gets a reference time only in these months; for any
                        // other month time stays null and the row is skipped. Example: a
                        // collection date on the 20th of May gives no row, while the 20th of April
                        // gives the 1st of April.
                        if (month == 1 || month == 4 || month == 7 || month == 10) {
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            time = calendar.getTime();
                        }
                    }
                    if (time != null) {
                        //日期在消费税条目的起止日期范围内
                        if (xfsStartDate != null && xfsEndDate != null && time.compareTo(xfsStartDate) >= 0 && time.compareTo(xfsEndDate) <= 0) {
                            sure = true;
                        } else if (xfsStartDate != null && xfsEndDate == null && time.compareTo(xfsStartDate) >= 0) {
                            sure = true;
                        }
                    }
                    if (sure) {
                        // Each kept row records the organization and the period type. startdate
                        // and enddate cover the month or quarter before the reference time.
                        int index = this.getModel().createNewEntryRow("entryentity");
                        this.getModel().setValue(
                                "orgname",
                                org,
                                index);
                        this.getModel().setValue(
                                "payperiod",
                                entry.get("xfsperiod"),
                                index);
                        if (entry.get("xfsperiod") != null && "aysb"
                                .equals(entry.get("xfsperiod").toString())) {
                            // Steps back one calendar month, with January (month 0) rolling back
                            // to December of the prior year. Day 1 is set before getActualMaximum
                            // so the last day is read for the target month; e.g. a March time
                            // yields the 1st to the 29th of February in a leap year.
                            calendar.setTime(time);
                            if (calendar.get(Calendar.MONTH) == 0) {
                                calendar.add(Calendar.YEAR, -1);
                                calendar.set(Calendar.MONTH, 11);
                            } else {
                                calendar.add(Calendar.MONTH, -1);
                            }
                            calendar.set(Calendar.DAY_OF_MONTH, 1);
                            this.getModel().setValue(
                                    "startdate",
                                    calendar.getTime(),
                                    index);
                            int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                            calendar.set(Calendar.DAY_OF_MONTH, lastDay);
                            this.getModel().setValue(
                                    "enddate",
                                    calendar.getTime(),
                                    index);
                        } else {
                            calendar.setTime(time);
                            //起点时间范围，上一个季度第一个月的1日,上一个季度最后一个月最后一天
                            int currentMonth = calendar.get(Calendar.MONTH); // 月份从0开始
                            int currentYear = calendar.get(Calendar.YEAR);
                            // Integer division finds the first month of the current quarter, and
                            // subtracting one gives the previous quarter's last month. Example:
                            // April is month 3, so 3/3*3-1 = 2 (March) and the range runs from the
                            // 1st of January to the 31st of March. January gives -1, which wraps
                            // to December of the prior year, giving the 1st of October to the 31st
                            // of December.
                            int previousQuarterEndMonth = (currentMonth / 3) * 3 - 1;
                            int previousQuarterYear = currentYear;
                            if (previousQuarterEndMonth < 0) {
                                previousQuarterEndMonth = 11;
                                previousQuarterYear = currentYear - 1;
                            }
                            // 获取指定月份的天数
                            calendar.set(previousQuarterYear, previousQuarterEndMonth, 1);
                            int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            int previousQuarterStartMonth = previousQuarterEndMonth - 2;
                            // The bounds are built as text and parsed with the yyyy-MM-dd pattern,
                            // which is where ParseException can arise. The start month is the end
                            // month minus two, and one is added to turn zero-based months into
                            // calendar months.
                            this.getModel().setValue(
                                    "startdate",
                                    simpleDateFormat.parse(
                                            previousQuarterYear + "-" + (
                                                    previousQuarterStartMonth + 1) + "-" + "01"),
                                    index);
                            //终点时间，上一个季度最后一个月最后一天
                            this.getModel().setValue(
                                    "enddate",
                                    simpleDateFormat.parse(
                                            previousQuarterYear + "-" + (
                                                    previousQuarterEndMonth + 1) + "-" + lastDay),
                                    index);
                        }
                        // The row takes the tax item rate straight from the consumption tax row.
                        // levyway is fixed to the localized general taxation label.
                        this.getModel().setValue(
                                "taxrate",
                                entry.getDynamicObject("xfstaxitemrate"),
                                index);
                        this.getModel().setValue(
                                "levyway",
                                ResManager.loadKDString("一般计税",  "SaleTaxAutoCollectFormPlugin_1", "taxc-tcct"),
                                index);
                    }
                }
                // Refreshes the entry grid once, after all rows are added.
                this.getView().updateView("entryentity");
            }
        }
    }

    /**
     * The ledger is generated only when save reports success or returns no result. pushData runs
     * before close because it reads this form's entry rows.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(key) && (afterDoOperationEventArgs.getOperationResult() == null
                || afterDoOperationEventArgs.getOperationResult().isSuccess())) {
            pushData();
            this.getView().close();
        }
    }

    /**
     * For each entry row, loads that organization's sales documents that have a non-zero material
     * id and a business date in the row's range; a row without an end date bounds the date only
     * from below. A sale goes on only when some liquor taxation price document with status C for
     * the same organization, tax rate and material has a material entry whose effective range
     * covers the sale's business date.
     */
    private void pushData() {
        DynamicObjectCollection entryEntityCols = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entryEntityCols) {
            //遍历时获取每个行数据组织、税率和起点、终点时间
            DynamicObject org = entry.getDynamicObject("orgname");
            DynamicObject taxRate = entry.getDynamicObject("taxrate");
            Date startDate = entry.getDate("startdate");
            Date endDate = entry.getDate("enddate");
            //根据组织id加载销售单
            QFilter qFilter = new QFilter("taxorg.id", "=", org.getPkValue());
            //根据起点时间筛选
            qFilter = qFilter.and(new QFilter("bizdate", ">=", startDate));
            if (endDate != null) {
                //终点时间不为null时，则也按终点时间筛选
                qFilter = qFilter.and(new QFilter("bizdate", "<=", endDate));
            }
            //根据物料不为空筛选
            qFilter = qFilter.and(new QFilter("materiel.id", "!=", 0L));
            DynamicObject[] saleDataCols = BusinessDataServiceHelper.load(
                    "tdm_sale",
                    "id,materiel.id,bizdate,untaxprice,untaxamount,quantity",
                    new QFilter[]{qFilter}
            );
            for (DynamicObject saleData : saleDataCols) {
                // Reset per sale, and stays zero when no verified entry covers the business date.
                BigDecimal minPrice = BigDecimal.ZERO;
                //获取销售单的物料、销售日期
                DynamicObject material = saleData.getDynamicObject("materiel");
                Date bizDate = saleData.getDate("bizdate");
                //查询组织、税率、物料匹配且状态为C的税价表
                DynamicObject[] taxPriceCols = BusinessDataServiceHelper.load(
                        "tcct_liquor_taxationprice",
                        "id",
                        new QFilter[]{
                                new QFilter("taxorg.id", "=", org.getPkValue()),
                                new QFilter("taxrate.id", "=", taxRate.getPkValue()),
                                new QFilter("status", "=", 'C'),
                                new QFilter("materialentity.material.id", "=", material.getPkValue()),
                        }
                );
                // Counts material entries that match by id and sale date, across all loaded price
                // documents. Any match lets the sale be sent; a document supplies the minimum price only
                // when one of its own entries matches.
                int count = 0;
                for (DynamicObject taxationPrice : taxPriceCols) {
                    int before = count;
                    //加载完整的税价表数据
                    taxationPrice = BusinessDataServiceHelper.loadSingle(taxationPrice.getPkValue(), "tcct_liquor_taxationprice");
                    DynamicObjectCollection materialCols = taxationPrice.getDynamicObjectCollection("materialentity");
                    for (DynamicObject materialEntry : materialCols) {
                        DynamicObject material2 = materialEntry.getDynamicObject("material");
                        Date startDate2 = materialEntry.getDate("startdate");
                        Date endDate2 = materialEntry.getDate("enddate");
                        //判断物料为同一个，且结束日期不为空，销售日期在起点和终点时间内
                        if (material.getPkValue().equals(material2.getPkValue()) && endDate2 != null && bizDate.compareTo(startDate2) >= 0 && bizDate.compareTo(endDate2) <= 0) {
                            count++;
                        } else if (material.getPkValue().equals(material2.getPkValue()) && endDate2 == null && bizDate.compareTo(startDate2) >= 0) {
                            //判断物料为同一个，且结束日期为空，销售日期在起点时间后
                            count++;
                        }
                    }
                    // date restarts at null for each document, so a later matching document
                    // overwrites the amount found in an earlier one. Within a document, an entry
                    // is taken when its start execute date is not earlier than the best so far and
                    // its range covers the business date, so the covering entry with the latest
                    // start wins and later rows win ties. Example: open-ended entries starting on
                    // the 1st of January (10) and the 1st of March (12), with a sale in April,
                    // give 12.
                    if (count > before) {
                        //每个税价表单据的校验执行时间、物料的生效时间、税价表->物料的生效时间，都不是唯一的，都需要取生效时间最晚的执行日期
                        //具体单据下存在某个物料满足条件，则再取执行时间最新的执行时间，获取明细数据的最小计税金额
                        DynamicObjectCollection collection = taxationPrice.getDynamicObjectCollection("taxverifiedentry");
                        Date date = null;
                        for (DynamicObject entry2 : collection) {
                            BigDecimal amount = entry2.getBigDecimal("mintaxationamount");
                            Date startDate2 = entry2.getDate("startexecutedate");
                            Date endDate2 = entry2.getDate("endexecutedate");
                            if ((date == null) || !date.after(startDate2)) {
                                //判断物料执行时间，起点和终点都有时间数据
                                if (endDate2 != null) {
                                    //需要在执行的起始时间之内
                                    if (bizDate.compareTo(startDate2) >= 0 && bizDate.compareTo(endDate2) <= 0) {
                                        minPrice = amount;
                                        date = startDate2;
                                    }
                                } else {
                                    //mintaxationamount最小计税金额,需要在执行的起始时间之内
                                    if (bizDate.compareTo(startDate2) >= 0) {
                                        minPrice = amount;
                                        date = startDate2;
                                    }
                                }
                            }
                        }
                    }
                }
                // Parameters for the fixed data copy trigger. taxPrice and taxAmount default to
                // the sale's untaxed price and amount.
                if (count > 0) {
                    //组装生成参数
                    String triggerNumber = "tdm_sale-tcct_sale_tax_ledger";
                    Map<String, Object> map = new HashMap<>();
                    map.put("billId", saleData.getPkValue());
                    map.put("taxRate", taxRate.getPkValue());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    if (startDate != null) {
                        map.put("startDate", simpleDateFormat.format(startDate));
                    }
                    // A row without an end date sends a fixed far-future end date literal rather
                    // than leaving endDate out.
                    if (endDate != null) {
                        map.put("endDate", simpleDateFormat.format(endDate));
                    } else {
                        map.put("endDate", "2099-12-31");
                    }
                    map.put("minPrice", minPrice);
                    map.put("taxPrice", saleData.getBigDecimal("untaxprice"));
                    map.put("taxAmount", saleData.getBigDecimal("untaxamount"));

                    // Reloads the rate as a tpo_tcct_taxrateentry record to read its quota unit
                    // and its parent category.
                    taxRate = BusinessDataServiceHelper.loadSingle(taxRate.getPkValue(), "tpo_tcct_taxrateentry");
                    map.put("legalUnit", taxRate.getString("quotaunit"));
                    if (taxRate.getDynamicObject("parent") != null) {
                        String taxRateName = taxRate.getDynamicObject("parent").getString("name");
                        // For the two named categories, when the minimum taxable amount is at
                        // least the untaxed price (a null price counts as zero), the price becomes
                        // the minimum and the amount becomes quantity times it. Example: minimum
                        // 120, untaxed price 100 and quantity 5 give taxPrice 120 and taxAmount
                        // 600; with a minimum of 0 and a positive price nothing changes.
                        if (baiJiu.equals(taxRateName) || juanYan.equals(taxRateName)) {
                            BigDecimal unTaxPrice = saleData.getBigDecimal("untaxprice")==null?BigDecimal.ZERO:saleData.getBigDecimal("untaxprice");
                            if (minPrice.compareTo(unTaxPrice) >= 0) {
                                BigDecimal qty = saleData.getBigDecimal("quantity")  == null ? BigDecimal.ZERO: saleData.getBigDecimal("quantity");
                                map.put("taxPrice", minPrice);
                                map.put("taxAmount", qty.multiply(minPrice));
                            }
                        }
                    }

                    //调用服务
                    Object[] params = {triggerNumber, map};
                    // Runs the ISC data copy service synchronously once per qualifying sale, so a
                    // row with several sales raises several notifications on the parent view.
                    Object returnValue = DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncExecute", params);
                    if (returnValue instanceof HashMap) {
                        HashMap<String, String> result = (HashMap<String, String>) returnValue;
                        String success = result.get("execution_state");
                        // "S" in execution_state counts as success. Any other state looks up the
                        // execution log by execution_number and shows the first log message. A
                        // return that is not a HashMap, or a failure with no log record, shows
                        // nothing.
                        if ("S".equals(success)) {
                            //提示生成成功
                            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("生成一般销售计税金额台账成功。",  "SaleTaxAutoCollectFormPlugin_0", "taxc-tcct"));

                        } else {
                            String executionNumber = result.get("execution_number");
                            DynamicObject[] execLogCols = BusinessDataServiceHelper.load("isc_data_copy_exec_log", "message", new QFilter[]{new QFilter("data_copy_execution.number", "=", executionNumber)});
                            if (execLogCols.length > 0) {
                                String message = execLogCols[0].getString("message");
                                this.getView().getParentView().showTipNotification(ResManager.loadKDString("生成一般销售计税金额台账失败,失败原因是:“%s”",  "SaleTaxAutoCollectFormPlugin_2", "taxc-tcct",
                                        message));
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Only the org field is filtered, through OrgUtils with no extra conditions.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("org".equals(name)) {
            OrgUtils.addFilterByConditionBeforeF7Select(beforeF7SelectEvent, this.getView(),null,null,null);
        }
    }
}

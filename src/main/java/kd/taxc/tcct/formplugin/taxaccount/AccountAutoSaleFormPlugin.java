/*
 * Fills an entry grid with tax-card periods for a chosen tax organization and collection date and,
 * on save, pushes deemed-sale tax amounts for matching retrieval records to a data-copy service.
 * The org lookup is limited to tax-main organizations the current user may access. `afterBindData`
 * and changes to org or date both call `updateFormEntity`, which clears the grid and refills it
 * unless the org is set to zero declaration. On save, `generateAccount` walks the grid rows and,
 * for each retrieval record with a covering effective taxation price, computes the rates and
 * amounts. It then calls the service, reports each result on the parent view, and the form closes
 * afterwards.
 */
package kd.taxc.tcct.formplugin.taxaccount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcct.business.declare.TaxDatasServiceHelper;
import kd.taxc.tcct.business.org.TcctTaxOrgCommonHelper;

/**
 * 视同销售计税金额台账自动生成
 */
public class AccountAutoSaleFormPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {
    //控件标识
    protected static final String APP_ID = "tcct";
    /**
     * Model property and control key of the organization field; it is also the field whose lookup
     * is filtered in beforeF7Select.
     */
    protected static final String ORG_KEY = "org";
    /**
     * A change to this field or to the organization rebuilds the entry grid.
     */
    protected static final String COLLECTIONDATE_KEY = "collectiondate";
    /**
     * Operation key matched in afterDoOperation to start ledger generation.
     */
    protected static final String SAVE_KEY = "save";
    /**
     * Fallback form id for the permission lookup when the show parameters carry no billFormId.
     */
    private static final String TCCT_SALE_BOOK_ACCOUNT = "tcct_sale_book_account";
    //权限校验标识
    protected static final String PERMISSION_KEY = "47156aff000000ac";

    /**
     * Wires the click listeners and registers this plugin as the organization lookup's
     * BeforeF7SelectListener, so beforeF7Select runs before that lookup opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 点击事件
        this.addClickListeners(ORG_KEY, COLLECTIONDATE_KEY, SAVE_KEY);
        //组织F7过滤
        BasedataEdit orgF7 = this.getControl(ORG_KEY);
        orgF7.addBeforeF7SelectListener(this);
    }

    /**
     * Acts only on the organization field and adds two custom filters that must both match. For
     * example, tax-main ids {1,2,3} and permitted ids {2,3,4} leave only 2 and 3 selectable.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 获取当前字段的name
        String name = evt.getProperty().getName();
        // 判断当前字段是否是组织
        if (ORG_KEY.equals(name)) {
            // The permission scope follows the form id from the show parameters, so the same
            // plugin can check permissions against whichever form opened it.
            String billFormId = getBillFormId();
            TaxResult<List<Long>> permOrgResult = PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), APP_ID, billFormId, PERMISSION_KEY);
            //只能选择税务组织
            evt.addCustomQFilter(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
            //按有权限的组织过滤
            QFilter qFilter = new QFilter("id", "in", permOrgResult.getData());
            evt.addCustomQFilter(qFilter);
        }
    }
    /**
     * Returns the billFormId custom parameter when the key is present, even if its value is null;
     * otherwise it returns the default ledger form id.
     */
    private String getBillFormId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if(customParams!=null && customParams.containsKey("billFormId")){
            return (String) customParams.get("billFormId");
        }
        else{
            return TCCT_SALE_BOOK_ACCOUNT;
        }
    }
    /**
     * Presets the organization to the request's current org. The license check runs against that
     * id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long orgId = RequestContext.get().getOrgId();
        getModel().setValue(ORG_KEY,orgId);
        boolean noAuthorize = LicenseCheckServiceHelper.check(orgId, getView(), getView().getFormShowParameter().getAppId());
        // The block runs only when the check returns false and a tax-main record exists for the
        // org; it writes the same org id again.
        if (!noAuthorize) {
            DynamicObject dynamicObject = TcctTaxOrgCommonHelper.queryTaxcMainByOrgId(orgId);
            if (dynamicObject != null) {
                getModel().setValue(ORG_KEY,orgId);
            }
        }
    }

    /**
     * Builds the grid once the form data is bound, so the preset org and any bound date produce
     * rows without user input.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateFormEntity();
    }

    /**
     * Only organization and collection-date changes rebuild the grid; edits to other fields leave
     * the rows untouched.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        if (ORG_KEY.equals(name) || COLLECTIONDATE_KEY.equals(name)) {
            updateFormEntity();
        }
    }
    /**
     * 刷新分录数据
     */
    protected void updateFormEntity() {
        // Rows are cleared first, so an empty result or a missing org or date leaves an empty grid
        // rather than rows from the previous selection.
        getModel().deleteEntryData("entryentity");
        DynamicObject org = (DynamicObject) getModel().getValue(ORG_KEY);
        Date collectDate = (Date) getModel().getValue(COLLECTIONDATE_KEY);
        if (org == null || collectDate == null) {
            return;
        }
        Long orgId = org.getLong("id");//获取组织id
        String orgName = org.getString("name");//获取组织名称
        List<Map<String, Object>> list = TaxDatasServiceHelper.getTaxCardDatas(orgName, orgId, collectDate);
        if (EmptyCheckUtils.isNotEmpty(list)) {//是否为空
            // Zero declaration is checked only when tax-card data exists; when it is set, the grid
            // stays empty and the error shown by isZeroDeclare is the only feedback.
            boolean isZeroDeclare = isZeroDeclare(this.getView(), org);
            if (isZeroDeclare){
                return;
            }
            for (Map<String, Object> map : list) {
                createNewEntryRow(map, org);
            }
            // The grid is refreshed once, after all rows are added.
            getView().updateView("entryentity");
        }
    }

    /**
     * 增加数据到分录
     * @param map 税种卡数据
     * @param org 组织
     */
    private void createNewEntryRow(Map<String, Object> map, DynamicObject org) {
        // Appends one row and writes each value at the returned index. The map must carry
        // taxlimit, startdate, enddate and zspm, where zspm is a DynamicObject whose id becomes
        // the row's tax rate reference.
        int index = getModel().createNewEntryRow("entryentity");
        getModel().setValue("orgname", org, index);
        getModel().setValue("payperiod", map.get("taxlimit"), index);//税款所属期
        getModel().setValue("startdate", map.get("startdate"), index);//起始日期
        getModel().setValue("enddate", map.get("enddate"), index);//结束日期
        getModel().setValue("taxrate", Long.valueOf(((DynamicObject)map.get("zspm")).getLong("id")), index);//设置税目税率数据
    }


    /**
     * After save, an org that fails the tax-main check gets an error and the form stays open.
     * Otherwise generation runs and the form closes; when no org is chosen, the check is skipped.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if (SAVE_KEY.equals(key)) {
            DynamicObject org = (DynamicObject) getModel().getValue(ORG_KEY);
            if (org !=null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "AccountAutoSaleFormPlugin_0",
                        "taxc-tcct", new Object[0]));
                return;
            }
            //生成视同销售计税金额台账
            generateAccount();
            // Results are reported on the parent view because this view closes right after
            // generation.
            getView().close();
        }
    }
    /**
     * For each grid row, loads that org's retrieval records in the row's period and, per record,
     * checks taxation-price coverage. It derives the profit rate, fixed and proportional rates,
     * and the tax amount and price, then calls the data-copy service once per covered record.
     */
    public void generateAccount() {
        //获取页面表体数据
        DynamicObjectCollection entryEntityCols=this.getModel().getEntryEntity("entryentity");
        // 遍历每一行
        for (DynamicObject entry : entryEntityCols) {
            DynamicObject org = entry.getDynamicObject("orgname");//获取组织
            DynamicObject taxRate = entry.getDynamicObject("taxrate");//获取税率
            Date startDate = entry.getDate("startdate");//开始时间
            Date endDate = entry.getDate("enddate");//结束时间

            // Records must belong to the row's org and have bizdate on or after the start date.
            // When an end date exists, bizdate must also be on or before it; the material must be
            // non-zero, storage type produce and retrieval type person.
            QFilter qFilter = new QFilter("taxorg.id", "=", org.getPkValue());
            qFilter = qFilter.and(new QFilter("bizdate", ">=", startDate));
            if (endDate != null) {
                qFilter = qFilter.and(new QFilter("bizdate", "<=", endDate));
            }
            qFilter = qFilter.and(new QFilter("materiel.id", "!=", 0L));
            qFilter = qFilter.and(new QFilter("storagetype", "=", "produce"));
            qFilter = qFilter.and(new QFilter("retrievaltype", "=", "person"));//零售出库
            // 查询零售出库表
            DynamicObject[] saleDataCols = BusinessDataServiceHelper.load("tdm_retrieval", "id,materiel.id,bizdate,untaxprice,untaxamount,quantity",
                    new QFilter[]{qFilter});

            // For each record, effective (status C) taxation-price documents are loaded for the
            // same org, tax rate and material.
            for (DynamicObject saleData : saleDataCols) {
                // 在这里处理每个零售出库数据
                DynamicObject material = saleData.getDynamicObject("materiel");//物料
                Date bizDate = saleData.getDate("bizdate");//出库单据时间

                // 查询税控价确认表
                DynamicObject[] taxPriceCols = BusinessDataServiceHelper.load("tcct_liquor_taxationprice", "id", new QFilter[]{
                        new QFilter("taxorg.id", "=", org.getPkValue()),
                        new QFilter("taxrate.id", "=", taxRate.getPkValue()),
                        new QFilter("status", "=", 'C'),//已生效
                        new QFilter("materialentity.material.id", "=", material.getPkValue()),
                });
                // Counts material lines for this material whose period covers bizdate. Both bounds
                // are inclusive, and a line without an end date covers every bizdate on or after
                // its start.
                int count = 0;
                for (DynamicObject taxationPrice : taxPriceCols) {
                    // 处理每个税控价确认单
                    taxationPrice = BusinessDataServiceHelper.loadSingle(taxationPrice.getPkValue(), "tcct_liquor_taxationprice");
                    DynamicObjectCollection materialCols = taxationPrice.getDynamicObjectCollection("materialentity");
                    for (DynamicObject materialEntry : materialCols) {
                        DynamicObject material2 = materialEntry.getDynamicObject("material");
                        Date startDate2 = materialEntry.getDate("startdate");
                        Date endDate2 = materialEntry.getDate("enddate");
                        if (material.getPkValue().equals(material2.getPkValue()) && endDate2 != null && bizDate.compareTo(startDate2) >= 0 && bizDate.compareTo(endDate2) <= 0) {
                            count++;
                        } else if (material.getPkValue().equals(material2.getPkValue()) && endDate2 == null && bizDate.compareTo(startDate2) >= 0) {
                            count++;
                        }
                    }
                }
                BigDecimal profitRate= BigDecimal.ZERO;
                BigDecimal flatRate= BigDecimal.ZERO;
                BigDecimal fixedRate= BigDecimal.ZERO;
                BigDecimal taxPrice= BigDecimal.ZERO;
                BigDecimal taxAmount= BigDecimal.ZERO;
                // Records without at least one covering price line are skipped, and no service
                // call is made for them.
                if (count > 0) {//存在生效的税控价时发起
                    String triggerNumber = "tdm_retrieval-tcct_deemedsale_book";//固定的 触发编码
                    Map<String, Object> map = new HashMap<>(11);//触发参数
                    map.put("billId", saleData.getPkValue());//数据id

                    map.put("taxRate", taxRate.getPkValue());//税率

                    // Dates are sent as yyyy-MM-dd text, and a row without an end date sends a
                    // fixed far-future end string instead.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    if (startDate != null) {
                        map.put("startDate", simpleDateFormat.format(startDate));
                    }
                    if (endDate != null) {
                        map.put("endDate", simpleDateFormat.format(endDate));
                    } else {
                        map.put("endDate", "2099-12-31");
                    }

                    // The entry row holds only a reference, so the full rate record is loaded to
                    // read taxabletype, quotataxrate, proportionaltaxrate and quotaunit; later rows
                    // reload it by the same key.
                    taxRate = BusinessDataServiceHelper.loadSingle(taxRate.getPkValue(), "tpo_tcct_taxrateentry");
                    // Profit rate comes from enabled base rates for this org and material whose
                    // period starts on or before the row start and ends open or on or after the
                    // row end. Rows are sorted by period end descending, the first row is used,
                    // and zero is sent when none match.
                    QFilter qf = new QFilter("org_entity.org.id", "=", org.getLong("id"));//纳税主体id
                    qf.and(new QFilter("me_entry.materieid.id", "=", Long.valueOf(material.getLong("id"))));//物料id
                    qf.and(new QFilter("org_entity.o_periodstart", "<=", startDate));//开始日期小于或等于期间开始日期
                    QFilter f1 = new QFilter("org_entity.o_periodend", "is null", null);//或,结束日期为空
                    QFilter f2 = new QFilter("org_entity.o_periodend", ">=", endDate);//结束日期大于或等于期间结束日期
                    qf.and(new QFilter("enable", "=", "1"));//状态生效

                    qf.and(f1.or(f2));
                    String select_field = "id,profitrate,org_entity.org.id,me_entry.materieid.id,org_entity.o_periodstart,org_entity.o_periodend";
                    DynamicObjectCollection query = QueryServiceHelper.query("tcct_sale_taxrate_base", select_field, qf.toArray(), "org_entity.o_periodend DESC");
                    if(query !=null && query.size()>0) {
                        profitRate = query.get(0).getBigDecimal("profitrate");
                        map.put("profitRate", profitRate);
                    } else {
                        map.put("profitRate", profitRate);
                    }

                    // Type 1 takes both the fixed and the proportional rate, type 2 only the fixed
                    // rate, and type 3 only the proportional rate. When taxabletype is null, none
                    // of the rate or amount keys are added.
                    map.put("taxType", taxRate.get("taxabletype"));//从税率表里面取
                    Object taxAbleType = taxRate.get("taxabletype");//征收类型
                    if(taxAbleType != null){
                        if("1".equals(taxAbleType) || "2".equals(taxAbleType)){//定额标准
                            fixedRate=new BigDecimal(taxRate.getString("quotataxrate"));
                            map.put("fixedRate", fixedRate);
                            map.put("legalUnit", taxRate.getString("quotaunit"));//计量单位
                        }else {
                            map.put("fixedRate", fixedRate);
                            map.put("legalUnit","");
                        }
                        if("1".equals(taxAbleType) || "3".equals(taxAbleType)){//比例税率
                            // The percent sign is stripped and the number is divided by 100, so
                            // "20%" gives 0.2.
                            String rate = taxRate.getString("proportionaltaxrate").replace("%", "");
                            flatRate= BigDecimal.valueOf(Double.parseDouble(rate) / 100.0d);
                            map.put("flatRate", flatRate);


                        }else{
                            map.put("flatRate", flatRate);
                        }
                        if("2".equals(taxAbleType)) {//复合
                            map.put("taxAmount", taxAmount);
                            map.put("taxPrice",  taxPrice);
                        }
                        else {
                            BigDecimal qty = saleData.getBigDecimal("quantity")==null? BigDecimal.ZERO:saleData.getBigDecimal("quantity");
                            BigDecimal price = saleData.getBigDecimal("untaxprice")==null? BigDecimal.ZERO:saleData.getBigDecimal("untaxprice");
                            //计税金额 = ((数量 x 单价) x (1+利润率) [+ 数量 x 定额税率]) ÷ (1 - 比例税率)
                            BigDecimal onePlusProfitRate =BigDecimal.ONE.add(profitRate);
                            // A proportional rate of 100% makes the divisor zero, and divide then
                            // throws ArithmeticException.
                            BigDecimal divisor = BigDecimal.ONE.subtract(flatRate);
                            BigDecimal value = qty.multiply(price).multiply(onePlusProfitRate);
                            if("1".equals (taxAbleType)){//定额
                                taxAmount = (value.add(qty.multiply(fixedRate))).divide(divisor,2,RoundingMode.HALF_UP);
                            }else{
                                // Type 3 uses no fixed part; with the same inputs, 1100 divided by
                                // 0.8 gives 1375.00.
                                taxAmount = value.divide(divisor,2,RoundingMode.HALF_UP);
                            }
                            map.put("taxAmount", taxAmount);//计税金额----公式计算出
                            // Unit price is the amount over quantity at two decimals, so 1381.25
                            // over 10 rounds HALF_UP to 138.13. Zero quantity keeps the price at
                            // zero to avoid dividing by zero.
                            map.put("taxPrice",   qty.signum() == 0 ? taxPrice : taxAmount.divide(qty,2,RoundingMode.HALF_UP));

                        }
                    }
                    // The service is called synchronously with the fixed trigger number and the
                    // parameter map.
                    Object[] params = new Object[]{triggerNumber, map};
                    Object returnValue = DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "syncExecute", params);
                    // Only a HashMap result is read; execution_state S yields a success notice,
                    // and any other state looks up the execution log by execution number.
                    if (returnValue instanceof HashMap) {
                        HashMap result = (HashMap) returnValue;
                        String success = (String) result.get("execution_state");
                        if ("S".equals(success)) {
                            getView().getParentView().showSuccessNotification(ResManager.loadKDString("生成视同销售计税金额台账成功。", "AccountAutoSaleFormPlugin_1", "taxc-tcct", new Object[0]));
                        } else {
                            String executionNumber = (String) result.get("execution_number");
                            DynamicObject[] execLogCols = BusinessDataServiceHelper.load("isc_data_copy_exec_log", "message", new QFilter[]{
                                    new QFilter("data_copy_execution.number", "=", executionNumber)});
                            // Only the first log message is shown; when no log exists, the failure
                            // produces no notice. Each processed record can raise its own
                            // notification.
                            if (execLogCols.length > 0) {
                                String message = execLogCols[0].getString("message");
                                getView().getParentView().showTipNotification(ResManager.loadKDString("生成视同销售计税金额台账失败,失败原因是:“%s”", "AccountAutoSaleFormPlugin_2", "taxc-tcct", new Object[]{message}));

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 是否零申报,零申报的话不生成下方数据
     *
     * @param view 前端视图
     * @param org  纳税组织
     * @return 是否零申报
     */
    public static boolean isZeroDeclare(IFormView view, DynamicObject org) {
        // Reads the zerodeclare system parameter of this app for the org. When it is true, an
        // error naming the org is shown before returning.
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter(APP_ID, "zerodeclare", org.getLong("id"));
        if (zeroDeclare) {
            // The localized text is loaded first, and String.format then fills its placeholder
            // with the organization name.
            view.showErrorNotification(String.format(ResManager.loadKDString("“组织：%s”的消费税为零申报，不生成下方数据行。", "AccountAutoSaleFormPlugin_3",
                    "taxc-tcct", new Object[0]), org.getString("name")));
        }
        return zeroDeclare;
    }
}

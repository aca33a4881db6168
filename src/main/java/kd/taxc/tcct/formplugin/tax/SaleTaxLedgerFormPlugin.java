/*
 * Drives the edit form of a sales tax ledger entry. It fills defaults when a record is created,
 * recomputes quantities, prices and amounts as fields change, and narrows the lookup lists for
 * deduction, tax rate and organization. Both afterCreateNewData and the org branch of
 * propertyChanged read the organization's tax-subject record (tctb_tax_main). They take the first
 * xfsentity row whose validity covers a date and write its rate into taxrate. Most field changes
 * funnel into fieldChange, which reloads the rate entry, derives minprice, taxprice and taxamount,
 * and toggles visibility and mandatory flags through visible. The form model is the only shared
 * state: each handler reads current values from it and writes derived values back.
 */
package kd.taxc.tcct.formplugin.tax;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.tcct.business.org.TcctTaxOrgCommonHelper;

/**
 * 销项税金流水编辑界面插件
 **/
public class SaleTaxLedgerFormPlugin extends AbstractLicenseCheckBasePlugin implements BeforeF7SelectListener {

    /**
     * Localized name of the parent tax item that both shows the minimum price and triggers, in
     * fieldChange, the lookup of a configured minimum taxation price. It is compared with the
     * parent's name text, so the match depends on that exact string.
     */
    private final String baiJiu = ResManager.loadKDString("白酒", "SaleTaxLedgerFormPlugin_0", "taxc-tcct", new Object[0]);
    /**
     * Localized parent tax item name for which minprice is shown and also left editable, because
     * no price is looked up for it.
     */
    private final String juanYan = ResManager.loadKDString("卷烟", "SaleTaxLedgerFormPlugin_1", "taxc-tcct", new Object[0]);
    /**
     * Model key that receives the organization's base currency id, written by afterCreateNewData
     * and by changeOrgCurrency.
     */
    private static final String CURRENCY_KEY = "currency";
    @Override
    public void registerListener(EventObject e) {
        // The plugin handles toolbar clicks in itemClick. It also handles the pre-lookup event in
        // beforeF7Select for the three basedata fields below, which it filters by field name.
        super.registerListener(e);
        Toolbar tbMain = this.getControl("tbmain");
        // 注册按钮的监听事件
        tbMain.addItemClickListener(this);
        // Only these three fields route into beforeF7Select, so any other basedata field opens its
        // list without a filter from this plugin.
        BasedataEdit taxDeduction = this.getControl("taxdeduction");
        taxDeduction.addBeforeF7SelectListener(this);
        BasedataEdit taxRate = this.getControl("taxrate");
        taxRate.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Minimum price starts hidden and locked. It is shown again below only when the saved
        // rate's parent item is 白酒 or 卷烟, so a new record or one without a rate keeps it hidden.
        this.getView().setVisible(false,"minprice");
        this.getView().setEnable(false,"minprice");
        DynamicObject taxRate = (DynamicObject) this.getModel().getValue("taxrate");
        if(taxRate != null){
            // The rate held in the model is reloaded by its key from tpo_tcct_taxrateentry, so
            // parent and taxabletype are read from the full entity. fieldChange does the same
            // reload.
            taxRate = BusinessDataServiceHelper.loadSingle(taxRate.getPkValue(), "tpo_tcct_taxrateentry");
            DynamicObject parentTaxRate = taxRate.getDynamicObject("parent");
            if(parentTaxRate != null){
                if(baiJiu.equals(parentTaxRate.getString("name")) || juanYan.equals(parentTaxRate.getString("name"))){
                    // 白酒、卷烟显示最低计税价格
                    this.getView().setVisible(true,"minprice");
                }
                // Editable only for 卷烟. For 白酒 the value is filled by fieldChange from the liquor
                // taxation price table, so it is shown but locked.
                this.getView().setEnable(juanYan.equals(parentTaxRate.getString("name")),"minprice");
            }
            // Same rule as at the end of fieldChange, applied here so a loaded record opens with
            // legal unit, scale and legal quantity matching its rate: shown and required for
            // taxabletype 1 or 2, hidden otherwise.
            this.visible(taxRate.get("taxabletype") != null && ("1".equals(taxRate.get("taxabletype").toString()) || "2".equals(taxRate.get("taxabletype").toString())));
            // taxamount is shown and required for taxabletype 1 or 3. Any other value, including a
            // missing one, hides it and drops the requirement.
            if(taxRate.get("taxabletype") != null && ("1".equals(taxRate.get("taxabletype").toString()) || "3".equals(taxRate.get("taxabletype").toString()))){
                this.getView().setVisible(true,"taxamount");
                DecimalEdit taxAmount = this.getControl("taxamount");
                taxAmount.setMustInput(true);
            }else{
                this.getView().setVisible(false,"taxamount");
                DecimalEdit taxAmount = this.getControl("taxamount");
                taxAmount.setMustInput(false);
            }
        }
    }

    /**
     * 新增数据后触发
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // The organization defaults to the request's org when the new record has none. orgId then
        // feeds the license check, the tax-subject lookup and the base currency.
        Long orgId =0L;
        if(org !=null){
            orgId = (Long) org.getPkValue();
        }else{
            orgId = RequestContext.get().getOrgId(); //主营业务组织id
            org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            this.getModel().setValue("org", orgId);
        }

        // The tax-subject and currency block below runs only when this check returns false.
        boolean noAuthorize = LicenseCheckServiceHelper.check(orgId, getView(), getView().getFormShowParameter().getAppId());
        if(!noAuthorize){
            DynamicObject dynamicObject = TcctTaxOrgCommonHelper.queryTaxcMainByOrgId(orgId);
            if(dynamicObject != null){
                this.getModel().setValue("org", orgId);
            }
            // Only baseCurrencyID is read from the base accounting map, and a null or empty map
            // leaves the currency untouched.
            Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
            if(map != null && map.size() != 0){
                this.getModel().setValue(CURRENCY_KEY, map.get("baseCurrencyID"));
            }
        }
        // When the org-authorization check returns true the method stops here, so the period
        // dates, default rate and currency below are not filled.
        if(LicenseCheckServiceHelper.checkOrgAuth(this.getModel(), this.getView())) {
            return;
        }
        // 赋值开始日期、结束日期
        Date date = new Date();
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        // The period defaults to the calendar month containing today. For a day in a 30-day month,
        // start becomes day 1 at 00:00:00 and end becomes day 30 at 23:59:59; getActualMaximum
        // follows the real month length, leap-year February included.
        int actualMinimum = instance.getActualMinimum(Calendar.DAY_OF_MONTH);
        int actualMaximum = instance.getActualMaximum(Calendar.DAY_OF_MONTH);
        instance.set(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH),actualMinimum,0,0,0);
        Date startDate = instance.getTime();
        this.getModel().setValue("startdate", startDate);
        instance.set(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH),actualMaximum,23,59,59);
        Date endDate = instance.getTime();
        this.getModel().setValue("enddate", endDate);

        // 根据业务组织带纳税主体信息项，纳税主体信息项适用税目有税率，则默认选中该税率
        org = (DynamicObject) this.getModel().getValue("org");
        // The two filters must both match, and the query loads only ids. The first match is
        // therefore reloaded in full so that its xfsentity rows can be read.
        if(org != null){
            // 主营业务组织在纳税主体存在信息，则带出该组织的信息项的适用税目 为该税目的税率
            DynamicObject[] taxMainCols = BusinessDataServiceHelper.load("tctb_tax_main", "id", new QFilter[]{
                    new QFilter("taxorg.id", "=", org.getPkValue()),
                    new QFilter("taxorgentry.id", "=", org.getPkValue())
            });
            if(taxMainCols.length > 0){
                DynamicObject taxMainInfo = taxMainCols[0];
                taxMainInfo = BusinessDataServiceHelper.loadSingle(taxMainInfo.getPkValue(), "tctb_tax_main");
                DynamicObjectCollection taxMainEntryCols = taxMainInfo.getDynamicObjectCollection("xfsentity");
                // Rows are scanned in stored order and the first one valid today wins: start ≤
                // today ≤ end, or start ≤ today with no end. A row without a start date is never
                // chosen, and if no row fits, taxrate keeps its prior value.
                for (DynamicObject taxMainEntry : taxMainEntryCols){
                    Date xfsStartDate = taxMainEntry.getDate("xfsstartdate");
                    Date xfsEndDate = taxMainEntry.getDate("xfsenddate");
                    // 纳税信息在有效期内
                    if((xfsStartDate != null && xfsEndDate != null
                            && (date.compareTo(xfsStartDate) >= 0 && date.compareTo(xfsEndDate) <= 0))
                            || (xfsStartDate != null && xfsEndDate == null && date.compareTo(xfsStartDate) >= 0)){
                        this.getModel().setValue("taxrate", taxMainEntry.getDynamicObject("xfstaxitemrate"));
                        break;
                    }
                }
            }

            // Sets the currency from this org again, so together with the earlier currency step
            // the same value may be written twice.
            changeOrgCurrency(org);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first element of the change set is read; any further changed rows in the same
        // event are not looked at.
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        // This is a reference comparison. It catches the same object or both null, but not equal
        // values held in distinct objects such as two equal BigDecimal instances.
        if(newValue == oldValue){
            // 为同一值时不处理
            return;
        }
        // Clearing a field never recalculates anything. Clearing saleqty leaves nottaxamount and
        // legalqty as they were, and clearing org leaves taxrate and currency.
        if(newValue == null){
            // 数据清空时不做处理
            return;
        }
        if("saleqty".equals(name)){
            // Example: saleqty 5 with nottaxprice 12.5 and scale 2 gives nottaxamount 62.5 and
            // legalqty 10. A missing price or scale counts as zero, so its product is 0 rather
            // than an error.
            BigDecimal qty = (BigDecimal) newValue;
            BigDecimal price = this.getModel().getValue("nottaxprice") == null ? BigDecimal.ZERO : (BigDecimal) this.getModel().getValue("nottaxprice");
            BigDecimal scale = this.getModel().getValue("scale") == null ? BigDecimal.ZERO : (BigDecimal) this.getModel().getValue("scale");
            // 未税金额 = 销售数量 * 未税单价
            this.getModel().setValue("nottaxamount", qty.multiply(price));
            // 法定数量 = 销售数量 * 换算率
            this.getModel().setValue("legalqty", qty.multiply(scale));
            // fieldChange then recomputes taxprice and taxamount from the new quantity.
            this.fieldChange();
        }else if("nottaxprice".equals(name)){
            BigDecimal price = (BigDecimal) newValue;
            BigDecimal qty = this.getModel().getValue("saleqty") == null ? BigDecimal.ZERO : (BigDecimal) this.getModel().getValue("saleqty");
            // 未税金额 = 销售数量 * 未税单价
            this.getModel().setValue("nottaxamount", qty.multiply(price));
            this.fieldChange();
        }else if("scale".equals(name)){
            // Only legalqty depends on scale, so fieldChange is not called in this branch.
            BigDecimal scale = (BigDecimal) newValue;
            BigDecimal saleQty = this.getModel().getValue("saleqty") == null ? BigDecimal.ZERO : (BigDecimal) this.getModel().getValue("saleqty");
            // 法定数量 = 销售数量 * 换算率
            this.getModel().setValue("legalqty", scale.multiply(saleQty));
        }else if("taxrate".equals(name) || "minprice".equals(name) || "bizdate".equals(name)){
            // 最低计税价格、业务日期同税率处理
            this.fieldChange();
        }else if("customer".equals(name)){
            // 客户名称同客户
            DynamicObject customer = (DynamicObject) newValue;
            // customer is a basedata value, so its name is copied into the plain customername
            // field. The material branch likewise copies name and modelnum.
            this.getModel().setValue("customername", customer.getString("name"));
        }else if("material".equals(name)){
            DynamicObject material = (DynamicObject) newValue;
            this.getModel().setValue("materialname", material.getString("name"));
            this.getModel().setValue("model", material.getString("modelnum"));
            // A new material can change the liquor minimum price, which fieldChange looks up by
            // material.
            this.fieldChange();
        }else if("org".equals(name)){
            // The superclass handling runs first. The org is then re-read from the model rather
            // than taken from newValue, so whatever the model holds after that call is used.
            super.propertyChanged(e);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if(org == null){
                return;
            }
            // Currency follows the new org before the tax rate is chosen.
            changeOrgCurrency(org);
            // 主营业务组织在纳税主体存在信息，则带出该组织的信息项的适用税目 为该税目的税率
            DynamicObject[] taxMainCols = BusinessDataServiceHelper.load("tctb_tax_main", "id", new QFilter[]{
                    new QFilter("taxorg.id", "=", org.getPkValue()),
                    new QFilter("taxorgentry.id", "=", org.getPkValue())
            });
            // Unlike afterCreateNewData, validity here is judged on the business date, falling
            // back to now when bizdate is empty.
            Date date = this.getModel().getValue("bizdate") == null ? new Date() : (Date) this.getModel().getValue("bizdate");
            if(taxMainCols.length > 0){
                DynamicObject taxMainInfo = taxMainCols[0];
                taxMainInfo = BusinessDataServiceHelper.loadSingle(taxMainInfo.getPkValue(), "tctb_tax_main");
                DynamicObjectCollection taxMainEntryCols = taxMainInfo.getDynamicObjectCollection("xfsentity");
                for (DynamicObject taxMainEntry : taxMainEntryCols){
                    Date xfsStartDate = taxMainEntry.getDate("xfsstartdate");
                    Date xfsEndDate = taxMainEntry.getDate("xfsenddate");
                    // 纳税信息在有效期内
                    if((xfsStartDate != null && xfsEndDate != null
                            && (date.compareTo(xfsStartDate) >= 0 && date.compareTo(xfsEndDate) <= 0))
                            || (xfsStartDate != null && xfsEndDate == null && date.compareTo(xfsStartDate) >= 0)){
                        this.getModel().setValue("taxrate", taxMainEntry.getDynamicObject("xfstaxitemrate"));
                        break;
                    }
                }
                // taxrate is cleared when the subject has no xfsentity rows or when no subject
                // matches. If rows exist but none is valid on the date, the previous rate stays.
                if(taxMainEntryCols.size() == 0){
                    this.getModel().setValue("taxrate", null);
                }
            }else{
                this.getModel().setValue("taxrate", null);
            }

        }else if("startdate".equals(name)){
            // 结束日期 = 开始日期对应月末
            Date startDate = (Date) newValue;
            Calendar instance = Calendar.getInstance();
            instance.setTime(startDate);
            int actualMaximum = instance.getActualMaximum(Calendar.DAY_OF_MONTH);
            instance.set(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH),actualMaximum,23,59,59);
            // Example: a start date on the 10th of a 31-day month gives an end on day 31 at
            // 23:59:59. The start itself is not moved to day 1 by this branch.
            this.getModel().setValue("enddate", instance.getTime());
            // 开始日期变动时在信息项适用税目中校验
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if(org != null){
                DynamicObject[] taxMainCols = BusinessDataServiceHelper.load("tctb_tax_main", "id", new QFilter[]{
                        new QFilter("taxorg.id", "=", org.getPkValue()),
                        new QFilter("taxorgentry.id", "=", org.getPkValue())
                });
                if(taxMainCols.length > 0){
                    Date periodStartDate = (Date) this.getModel().getValue("startdate");
                    DynamicObject taxRate = (DynamicObject) this.getModel().getValue("taxrate");
                    DynamicObject taxMain = taxMainCols[0];
                    taxMain = BusinessDataServiceHelper.loadSingle(taxMain.getPkValue(), "tctb_tax_main");
                    DynamicObjectCollection dynamicObjectCollection = taxMain.getDynamicObjectCollection("xfsentity");
                    // count tallies rows of the current rate that are valid on the period start,
                    // and size tallies all rows of that rate. Rows lacking a rate or start date
                    // are skipped, as is every row when the current rate or period start is empty.
                    int count = 0;
                    int size = 0;
                    for (DynamicObject entry : dynamicObjectCollection){
                        Date xfsStartDate = entry.getDate("xfsstartdate");
                        Date xfsEndDate = entry.getDate("xfsenddate");
                        DynamicObject xfsTaxRate = entry.getDynamicObject("xfstaxitemrate");
                        if(xfsTaxRate != null && xfsStartDate != null && periodStartDate != null && taxRate != null){
                            if(xfsTaxRate.getPkValue().equals(taxRate.getPkValue()) && xfsEndDate != null &&
                                    (periodStartDate.compareTo(xfsStartDate) >= 0 && periodStartDate.compareTo(xfsEndDate) <= 0)){
                                count ++;
                            }else if(xfsTaxRate.getPkValue().equals(taxRate.getPkValue()) && xfsEndDate == null &&
                                    periodStartDate.compareTo(xfsStartDate) >= 0){
                                count ++;
                            }
                            if(xfsTaxRate.getPkValue().equals(taxRate.getPkValue())){
                                size ++;
                            }
                        }
                    }
                    // The error appears only when the rate is listed in the subject (size > 0) but
                    // none of its rows covers the start date (count 0). A rate absent from the
                    // subject raises nothing.
                    if(size != 0 && count == 0){
                        // This is a notification only; the dates and rate stay as entered.
                        this.getView().showErrorNotification(ResManager.loadKDString("当前税期不存在有效的税目：“%s”,请前往“基础设置>税务组织管理>纳税主体信息”中进行维护", "SaleTaxLedgerFormPlugin_3", "taxc-tcct", new Object[]{taxRate.getString("name")}));
                    }
                }
            }
        }else if("enddate".equals(name)){
            // 开始日期 = 结束日期对应月1号
            Date endDate = (Date) newValue;
            Calendar instance = Calendar.getInstance();
            instance.setTime(endDate);
            // Example: an end date on the 20th gives a start on day 1 of that month at 00:00:00.
            // The end itself is not moved to month end by this branch.
            int actualMinimum = instance.getActualMinimum(Calendar.DAY_OF_MONTH);
            instance.set(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH),actualMinimum,0,0,0);
            this.getModel().setValue("startdate", instance.getTime());
        }
    }

    /**
     * 字段变更处理
     */
    private void fieldChange(){
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        DynamicObject taxRate = (DynamicObject) this.getModel().getValue("taxrate");
        // With no rate, the final else branch zeroes minprice and derives taxprice and taxamount
        // from nottaxprice and saleqty.
        if(taxRate!= null){
            taxRate = BusinessDataServiceHelper.loadSingle(taxRate.getPkValue(), "tpo_tcct_taxrateentry");
            // legalunit is copied from the rate's quotaunit on each call, so it follows the rate
            // even when the rate has no parent item.
            this.getModel().setValue("legalunit", taxRate.getString("quotaunit"));
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject parentTaxRate = taxRate.getDynamicObject("parent");
            // sure becomes true when the price record lists the current material with a row
            // covering the business date; only then is a minimum price read.
            boolean sure = false;
            // Without a parent item the whole price block is skipped. minprice, taxprice and
            // taxamount keep their values, and only legalunit and the visibility below change.
            if(parentTaxRate != null){
                if(baiJiu.equals(parentTaxRate.getString("name"))){
                    if(org != null && material != null){
                        // Price records must match rate, org, material and status together, and
                        // only the first match is used, reloaded in full. If org, material or
                        // bizdate is empty, or no record matches, minprice is not written at all.
                        DynamicObject[] taxationPriceCols = BusinessDataServiceHelper.load("tcct_liquor_taxationprice", "id", new QFilter[]{
                                new QFilter("taxrate.id", "=", taxRate.getPkValue()),
                                new QFilter("taxorg.id", "=", org.getPkValue()),
                                new QFilter("materialentity.material.id", "=", material.getPkValue()),
                                new QFilter("status", "=", 'C')
                        });
                        Date bizDate = (Date) this.getModel().getValue("bizdate");
                        if(taxationPriceCols.length > 0 && bizDate != null){
                            DynamicObject taxationPrice = taxationPriceCols[0];
                            taxationPrice = BusinessDataServiceHelper.loadSingle(taxationPrice.getPkValue(), "tcct_liquor_taxationprice");
                            DynamicObjectCollection materialCollection = taxationPrice.getDynamicObjectCollection("materialentity");
                            // Starts at zero, so that a material or date with no covering row
                            // leaves minprice at 0 rather than a stale price. It is set once, below,
                            // since a change of minprice comes back here.
                            BigDecimal newMinPrice = BigDecimal.ZERO;
                            for (DynamicObject materialEntry : materialCollection){
                                DynamicObject material2 = materialEntry.getDynamicObject("material");
                                Date startDate = materialEntry.getDate("startdate");
                                Date endDate = materialEntry.getDate("enddate");
                                // An open-ended row covers any business date on or after its
                                // start, while a closed row needs start ≤ bizdate ≤ end.
                                if(endDate == null){
                                    if(material.getPkValue().equals(material2.getPkValue()) && bizDate.compareTo(startDate) >= 0){
                                        sure = true;
                                    }
                                    continue;
                                }
                                if(material.getPkValue().equals(material2.getPkValue()) && (bizDate.compareTo(startDate) >= 0 && bizDate.compareTo(endDate) <= 0)){
                                    sure = true;
                                }
                            }
                            // 物料时间校验通过
                            if(sure){
                                // 获取最新的白酒最低计价
                                DynamicObjectCollection collection = taxationPrice.getDynamicObjectCollection("taxverifiedentry");
                                // date holds the start of the row chosen so far, and rows starting
                                // before it are skipped, so among rows covering bizdate the latest
                                // start wins. Example: open rows starting in months 1 and 6 with
                                // bizdate in month 8 yield the month-6 amount in either order.
                                // With equal starts the later row wins.
                                Date date = null;
                                for (DynamicObject entry : collection){
                                    BigDecimal amount = entry.getBigDecimal("mintaxationamount");
                                    Date startDate = entry.getDate("startexecutedate");
                                    Date endDate = entry.getDate("endexecutedate");
                                    if(date != null && date.after(startDate)){
                                        continue;
                                    }
                                    if(endDate == null){
                                        if(bizDate.compareTo(startDate) >= 0){
                                            // 使用这一条
                                            newMinPrice = amount;
                                            date = startDate;
                                        }
                                        continue;
                                    }
                                    if(bizDate.compareTo(startDate) >= 0 && bizDate.compareTo(endDate) <= 0){
                                        newMinPrice = amount;
                                        date = startDate;
                                    }
                                }
                            }
                            this.getModel().setValue("minprice", newMinPrice);
                        }
                    }
                }
                // The taxable price is the larger of nottaxprice and minprice, with minprice taken
                // on a tie. Example: nottaxprice 12.5, minprice 15 and saleqty 5 give taxprice 15
                // and taxamount 75, while nottaxprice 20 gives 20 and 100.
                if(baiJiu.equals(parentTaxRate.getString("name")) || juanYan.equals(parentTaxRate.getString("name"))){
                    BigDecimal notTaxPrice = this.getModel().getValue("nottaxprice") == null ? BigDecimal.ZERO : (BigDecimal) this.getModel().getValue("nottaxprice");
                    BigDecimal minPrice = this.getModel().getValue("minprice") == null ? BigDecimal.ZERO : (BigDecimal) this.getModel().getValue("minprice");
                    // 计税价格
                    if(notTaxPrice.compareTo(minPrice) > 0){
                        this.getModel().setValue("taxprice", notTaxPrice);
                    }else{
                        this.getModel().setValue("taxprice", minPrice);
                    }
                    BigDecimal taxPrice = this.getModel().getValue("taxprice") == null ? BigDecimal.ZERO : (BigDecimal) this.getModel().getValue("taxprice");
                    BigDecimal saleQty = this.getModel().getValue("saleqty") == null ? BigDecimal.ZERO : (BigDecimal) this.getModel().getValue("saleqty");
                    // 计税金额 = 计税价格 * 销售数量
                    this.getModel().setValue("taxamount", taxPrice.multiply(saleQty));
                    this.getView().setVisible(true,"minprice");
                }else{
                    this.getView().setVisible(false,"minprice");
                    // For other parent items taxprice equals nottaxprice and taxamount copies
                    // nottaxamount instead of multiplying. The result therefore follows whatever
                    // nottaxamount currently holds.
                    BigDecimal notTaxPrice = this.getModel().getValue("nottaxprice") == null ? BigDecimal.ZERO : (BigDecimal) this.getModel().getValue("nottaxprice");
                    // 计税价格
                    this.getModel().setValue("taxprice", notTaxPrice);
                    BigDecimal notTaxAmount = this.getModel().getValue("nottaxamount") == null ? BigDecimal.ZERO : (BigDecimal) this.getModel().getValue("nottaxamount");
                    // 计税金额 = 未税金额
                    this.getModel().setValue("taxamount", notTaxAmount);
                }
                this.getView().setEnable(juanYan.equals(parentTaxRate.getString("name")),"minprice");
            }
            // 计税方法：1 金额+法定，2 法定，3 金额
            this.visible(taxRate.get("taxabletype") != null && ("1".equals(taxRate.get("taxabletype").toString()) || "2".equals(taxRate.get("taxabletype").toString())));
            if(taxRate.get("taxabletype") != null && ("1".equals(taxRate.get("taxabletype").toString()) || "3".equals(taxRate.get("taxabletype").toString()))){
                this.getView().setVisible(true,"taxamount");
                DecimalEdit taxAmount = this.getControl("taxamount");
                taxAmount.setMustInput(true);
            }else{
                this.getView().setVisible(false,"taxamount");
                DecimalEdit taxAmount = this.getControl("taxamount");
                taxAmount.setMustInput(false);
            }
        }else{
            // No rate: minprice is hidden and zeroed, so no earlier minimum price remains in the
            // totals. taxamount becomes nottaxprice times saleqty, for example 12.5 × 5 = 62.5.
            this.getView().setVisible(false,"minprice");
            this.getModel().setValue("minprice", BigDecimal.ZERO);
            BigDecimal notTaxPrice = this.getModel().getValue("nottaxprice") == null ? BigDecimal.ZERO : (BigDecimal) this.getModel().getValue("nottaxprice");
            // 计税价格
            this.getModel().setValue("taxprice", notTaxPrice);
            BigDecimal taxPrice = this.getModel().getValue("taxprice") == null ? BigDecimal.ZERO : (BigDecimal) this.getModel().getValue("taxprice");
            BigDecimal saleQty = this.getModel().getValue("saleqty") == null ? BigDecimal.ZERO : (BigDecimal) this.getModel().getValue("saleqty");
            // 计税金额 = 计税价格 * 销售数量
            this.getModel().setValue("taxamount", taxPrice.multiply(saleQty));
        }
    }
    /**
     * 新增字段根据税率默认值进行显隐
     * @param sure true 必录且可见  false 不必录且不可见
     */
    private void visible(boolean sure){
        // Visibility changes only for legalunit, scale and legalqty, and the mandatory flag only
        // for taxprice, scale and legalqty. taxprice therefore stays visible throughout, and
        // legalunit is never made required.
        this.getView().setVisible(sure,"legalunit");
        this.getView().setVisible(sure,"scale");
        this.getView().setVisible(sure,"legalqty");
        DecimalEdit taxPrice = this.getControl("taxprice");
        taxPrice.setMustInput(sure);
        DecimalEdit scale = this.getControl("scale");
        scale.setMustInput(sure);
        DecimalEdit legalQty = this.getControl("legalqty");
        legalQty.setMustInput(sure);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the save item is checked: the start must fall on day 1 and the end on the last day
        // of its own month. Example: a start on the 1st with an end on the 30th of a 31-day month
        // raises the tip. The span itself is not checked, so several whole months pass too, and
        // this method only shows the tip.
        if("bar_save".equals(itemKey)){
            Date startDate = (Date) this.getModel().getValue("startdate");
            Date endDate = (Date) this.getModel().getValue("enddate");
            if(startDate != null && endDate != null){
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);
                int firstDay = calendar.get(Calendar.DATE);

                Calendar calendar2 = Calendar.getInstance();
                calendar2.setTime(endDate);
                int lastDay = calendar2.getActualMaximum(Calendar.DATE);
                if(firstDay != 1 || lastDay != calendar2.get(Calendar.DATE)){
                    this.getView().showTipNotification(ResManager.loadKDString("税款所属期需为自然月或自然季。","SaleTaxLedgerFormPlugin_2","taxc-tcct",new Object[0]));
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Deduction items are limited to status 'C' records valid on the business date: start on
        // or before it, and end on or after it or empty. An empty bizdate is put into the filters
        // as null.
        if("taxdeduction".equals(name)){
            Date bizDate = (Date) this.getModel().getValue("bizdate");
            QFilter filter = new QFilter("status", "=", 'C');
            filter = filter.and(new QFilter("startdate", "<=", bizDate));
            QFilter filter2 = new QFilter("enddate", ">=", bizDate);
            filter2 = filter2.or(new QFilter("enddate", "=", null));
            filter = filter.and(filter2);


            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        }else if("taxrate".equals(name)){
            // 根据主营业务组织在纳税主体信息中的适用税目
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Rate choices are limited to rates from the org's tax-subject rows that are valid on
            // bizdate, or on now when bizdate is empty. This query matches the subject on
            // taxationsys number 001 instead of the taxorgentry condition used by the defaulting
            // code.
            if(org != null){
                // 主营业务组织在纳税主体存在信息，则带出该组织的信息项的适用税目 为该税目的税率
                DynamicObject[] taxMainCols = BusinessDataServiceHelper.load("tctb_tax_main", "id", new QFilter[]{
                        new QFilter("taxorg.id", "=", org.getPkValue()),
                        new QFilter("taxationsys.number", "=", "001")
                });
                if(taxMainCols.length > 0){
                    ArrayList<Long> list = new ArrayList<>();
                    DynamicObject taxMainInfo = taxMainCols[0];
                    taxMainInfo = BusinessDataServiceHelper.loadSingle(taxMainInfo.getPkValue(), "tctb_tax_main");
                    DynamicObjectCollection taxMainEntryCols = taxMainInfo.getDynamicObjectCollection("xfsentity");
                    Date date = this.getModel().getValue("bizdate") == null ? new Date() : (Date) this.getModel().getValue("bizdate");
                    for (DynamicObject taxMainEntry : taxMainEntryCols){
                        Date xfsStartDate = taxMainEntry.getDate("xfsstartdate");
                        Date xfsEndDate = taxMainEntry.getDate("xfsenddate");
                        DynamicObject taxRate = taxMainEntry.getDynamicObject("xfstaxitemrate");
                        // 纳税信息在有效期内
                        if((taxRate != null && xfsStartDate != null && xfsEndDate != null && (date.compareTo(xfsStartDate) >= 0 && date.compareTo(xfsEndDate) <= 0))
                                || (taxRate != null && xfsStartDate != null && xfsEndDate == null && date.compareTo(xfsStartDate) >= 0)){
                            list.add((Long)taxRate.getPkValue());
                        }
                    }
                    // If no row is valid the id list is empty. With no org, or no matching
                    // subject, no filter is set here at all.
                    QFilter filter = new QFilter("id", "in", list);
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(filter);
                }
            }
        }else if("org".equals(name)){
            // Org choices are filtered by the shared OrgUtils helper, which receives this view and
            // EXCLUDE_FORMS.
            OrgUtils.addFilterByConditionBeforeF7Select(beforeF7SelectEvent,this.getView() , EXCLUDE_FORMS, null,null);
        }
    }
    /**
     * Form ids passed as the exclusion argument to OrgUtils.addFilterByConditionBeforeF7Select for
     * the org lookup.
     */
    private static final String[] EXCLUDE_FORMS = {
            "tcvat_rule_prepay","tcvat_declare_edit","tcvat_prepay_project_info","tcvat_prepay_declare_home","tcvat_apphome","tcvat_sbx_shareplan_form",
            "tcvat_n_rule_query","tccit_n_rule_query","tccit_rule_sharing","tcsd_edit_sharingplan","tcret_apphome","tam_apphome","tdm_invoice_sync",
            "tcvvt_keytax_declare_home","tccit_seasonal_policy","tccit_policy_confirm", "tcvat_declaration_home","tdm_calculate_dialog","tccit_apphome",
            "tcsd_tax_policy","totf_tcvvt_declare_home","totf_tcret_delare_home","totf_tcrt_declare_home","totf_yys_declare_home","tctrc_risk_assign",
            "tctrc_risk_runlist","tcret_declare_home","tdm_fcs_basic_info","tdm_tds_basic_info","tcnfep_withhold_remit","tcnfep_dkdj_declare","tcnfep_kjqysds_declare", "totf_ghjfsljs_declare",
            "totf_tyfsssr_declare","totf_whsyjsf_declare", "tam_hand_add", "tcret_edit_sharingscheme", "tcret_tdzzs_yjsyxx", "tdm_tdzzs_wpxsswdj", "totf_edit_sharingplan", "tcret_wp_declare", "tcret_yj_declare",
            "tcret_qs_declare","tam_sbb_process_query"
    };


    /**
     * 切换纳税主体，更换币别
     */
    private void changeOrgCurrency(Object orgValue){
        // Expects a DynamicObject whose primary key is a Long, and both callers pass a non-null
        // org read from the model. The currency is left as is when no base accounting info comes
        // back.
        DynamicObject org = (DynamicObject) orgValue;
        Long orgId = (Long) org.getPkValue();
        Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        if(map != null && map.size() != 0){
            this.getModel().setValue(CURRENCY_KEY, map.get("baseCurrencyID"));
        }
    }
}

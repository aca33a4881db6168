/*
 * Supports a form for adjusting consumption tax, where each entry records the gap between an
 * item's tax-inclusive price and a minimum price. On a new record, afterCreateNewData fills in the
 * org, the currency, the current month's start and end, and the tax rate. The tax rate comes from
 * the first tax card whose consumption-tax period contains the start date. propertyChanged keeps
 * the derived price-difference, amount-difference, name and date fields in line as the user edits.
 * fieldChange looks up the liquor minimum price whenever the material or tax rate changes.
 * beforeF7Select limits the org and tax-rate pickers to choices valid for the current org and
 * start date.
 */
package kd.taxc.tcct.formplugin.tax;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcct.business.org.TcctTaxOrgCommonHelper;
import kd.taxc.tcct.common.utils.CommonUtils;

public class TaxAdjustFormPlugin extends AbstractLicenseCheckBasePlugin implements BeforeF7SelectListener {
    private static final String CURRENCY_KEY = "currency";

    /**
     * Localized label that is compared with the selected tax rate's name to decide whether the
     * minprice field is editable and whether a liquor minimum price is looked up.
     */
    private final String baiJiu = ResManager.loadKDString("白酒", "SaleTaxLedgerFormPlugin_0", "taxc-tcct");//白酒

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on both pickers is what makes beforeF7Select run when the org or
        // tax-rate selector opens.
        BasedataEdit org = (BasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxRate = (BasedataEdit) this.getControl("taxrate");
        taxRate.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        // If the model has no org yet, the org comes from the request context and is written back
        // to the model, so the later steps can read it.
        Long orgId = 0L;
        if (org != null) {
            orgId = (Long) org.getPkValue();

        } else {
            //获取组织
            orgId = RequestContext.get().getOrgId();
            org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            this.getModel().setValue("org", orgId);

        }

        //正式授权
        boolean noAuthorize = LicenseCheckServiceHelper.check(orgId, this.getView(), this.getView().getFormShowParameter().getAppId());
        // The tax-org lookup and the currency default inside this block run only when the license
        // check returns false.
        if (!noAuthorize) {
            //新增时获取代账税务组织主信息
            DynamicObject dynamicObject = TcctTaxOrgCommonHelper.queryTaxcMainByOrgId(orgId);

            if (dynamicObject != null) {
                this.getModel().setValue("org", orgId);
            }

            Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
            // The currency is set only when the accounting info map is non-empty; otherwise the
            // field keeps its current value.
            if (map != null && map.size() != 0) {
                this.getModel().setValue(CURRENCY_KEY, map.get("baseCurrencyID"));
            }

        }

        //设置默认日期：月初~月末
        Date date = new Date();
        // Defaults the period to the whole current month: in a 30-day month, the start is day 1 at
        // 00:00:00 and the end is day 30 at 23:59:59.
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        int actualMinimum = instance.getActualMinimum(Calendar.DATE);
        int actualMaximum = instance.getActualMaximum(Calendar.DATE);
        instance.set(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), actualMinimum, 0, 0, 0);
        // 获取开始时间
        Date startDate = instance.getTime();
        //把值填充到页面
        this.getModel().setValue("startdate", startDate);

        instance.set(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), actualMaximum, 23, 59, 59);
        // 获取结束时间
        Date endDate = instance.getTime();
        //把值填充到页面
        this.getModel().setValue("enddate", endDate);

        //获取消费税税率
        org = (DynamicObject) this.getModel().getValue("org");
        // The org is read from the model again because the steps above may have set it from the
        // request context.
        if (org != null) {
            List<DynamicObject> cards = CommonUtils.getTaxCardInfo(org.getLong("id"));
            if (!cards.isEmpty()) {
                // Only the first card whose consumption-tax start and end dates contain the period
                // start is used; if none matches, the tax rate is left unchanged.
                Optional<DynamicObject> card = cards.stream().filter(c -> DateUtils.isEffectiveDate(startDate, c.getDate("xfsstartdate"), c.getDate("xfsenddate"))).findFirst();
                if (card.isPresent()) {
                    DynamicObject cardObj = card.get();
                    this.getModel().setValue("taxrate", cardObj.getDynamicObject("xfstaxitemrate"));
                }
            }

            this.changeOrgCurrency(org);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // When an existing record is shown, the same liquor check as in fieldChange decides
        // whether minprice can be edited.
        DynamicObject taxRate = (DynamicObject) this.getModel().getValue("taxrate");
        if (taxRate != null) {
            //是否引用白酒政府指导价格表：1、税率类型为“白酒 min(从量计征额,销售额*比例税率)”
            this.getView().setEnable(baiJiu.equals(taxRate.getString("name")), "minprice");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //从量时计量单位为空时,数量需要气泡提示

        DynamicObject measureUnit = (DynamicObject) this.getModel().getValue("measureunit");
        // When no measure unit is set, a number-format info map is applied to the measureunit
        // control and an updateFmt action is queued for qty.
        if (measureUnit == null) {
            ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
            Map<String, Object> info = new HashMap<>();
            // 金额精度
            info.put("pa", "1");
            info.put("ct", "");
            info.put("ps", 6);
            clientViewProxy.setNumFmtInfo("measureunit", info);
            clientViewProxy.addAction("updateFmt", "qty");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        // Only the first entry of the change set is read.
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        // This runs before the early return below, because it is meant for the case where the unit
        // has just been cleared, that is, when newValue is null.
        if ("measureunit".equals(name) && newValue == null) {

            ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
            Map<String, Object> info = new HashMap<>();
            // 金额精度
            info.put("pa", "1");
            info.put("ct", "");
            info.put("ps", 6);
            clientViewProxy.setNumFmtInfo(name, info);
            clientViewProxy.addAction("updateFmt", "qty");
        }

        // Returns when the new value is null or is the same reference as the old one, so every
        // branch below can cast and dereference newValue.
        if (newValue == oldValue || newValue == null) {
            return;
        }

        if ("qty".equals(name)) {
            //数量变化时，修改差异含税价格字段自动计算含税差额字段
            BigDecimal qty = (BigDecimal) newValue;
            BigDecimal taxPriceDif = (BigDecimal) this.getModel().getValue("taxpricedif");
            // The amount difference is quantity times the price difference, for example 10 × 2.5 =
            // 25.
            this.getModel().setValue("taxamountdif", qty.multiply(taxPriceDif));
        } else if ("customer".equals(name)) {
            DynamicObject customer = (DynamicObject) newValue;
            this.getModel().setValue("customername", customer.getString("name"));
        } else if ("taxprice".equals(name) || "minprice".equals(name)) {
            //含税价格或者最小差异改变,重新计算差异含税价格字段的值
            BigDecimal taxPrice = (BigDecimal) this.getModel().getValue("taxprice");
            BigDecimal minPrice = (BigDecimal) this.getModel().getValue("minprice");

            // The price difference is minimum price minus tax-inclusive price: a minimum of 100
            // and a price of 80 give 20, which means the price falls 20 below the minimum.
            this.getModel().setValue("taxpricedif", minPrice.subtract(taxPrice));
        } else if ("material".equals(name)) {
            //修改产品名称
            DynamicObject material = (DynamicObject) newValue;
            this.getModel().setValue("materialname", material.getString("name"));
            this.getModel().setValue("model", material.getString("modelnum"));

            //在基础物料上设置计量单位
            this.getModel().setValue("measureunit", material.getDynamicObject("baseunit"));

            //修改引用最小差异和差异含税价格
            fieldChange();

        } else if ("taxrate".equals(name)) {

            //修改引用最小差异和差异含税价格
            fieldChange();
        } else if ("taxpricedif".equals(name)) {

            BigDecimal taxPriceDif = (BigDecimal) newValue;
            BigDecimal qty = (BigDecimal) this.getModel().getValue("qty");

            this.getModel().setValue("taxamountdif", qty.multiply(taxPriceDif));

            // Any positive difference sets istax to true; zero or a negative difference sets it to
            // false. For example, 20 gives true and 0 gives false.
            if (taxPriceDif.compareTo(BigDecimal.ZERO) > 0) {
                //差异含税价格为正数,是否补缴填充是
                this.getModel().setValue("istax", true);
            } else {
                //差异含税价格不为正数,是否补缴填充否
                this.getModel().setValue("istax", false);
            }

        } else if ("startdate".equals(name)) {
            //开始日期修改后，修改结束日期为月末
            Date startDate = (Date) newValue;
            Calendar instance = Calendar.getInstance();
            instance.setTime(startDate);
            // The end date is moved to the last day of the start date's month at 23:59:59.
            int actualMaximum = instance.getActualMaximum(Calendar.DATE);
            instance.set(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), actualMaximum, 23, 59, 59);
            this.getModel().setValue("enddate", instance.getTime());
            //获取消费税税率
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                //过滤出纳税主体的已发布的税种卡片
                List<DynamicObject> cards = CommonUtils.getTaxCardInfo(org.getLong("id"));
                if (!cards.isEmpty()) {
                    //筛选出开始日期有效的税种卡片
                    Optional<DynamicObject> card = cards.stream().filter(c -> DateUtils.isEffectiveDate(startDate, c.getDate("xfsstartdate"), c.getDate("xfsenddate"))).findFirst();
                    if (card.isPresent()) {
                        DynamicObject cardObj = card.get();
                        this.getModel().setValue("taxrate", cardObj.getDynamicObject("xfstaxitemrate"));
                    } else {
                        this.getModel().setValue("taxrate", null);
                    }
                }

                DynamicObject taxRate = (DynamicObject) this.getModel().getValue("taxrate");

                if (null == taxRate) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税期不存在有效的税目,请前往“基础设置>税务组织管理>纳税主体信息”中进行维护",
                            "TaxAdjustFormPlugin_0", "taxc-tcct"));
                }
            }
        } else if ("enddate".equals(name)) {
            //结束日期变更之后设置开始日期为月初
            Date endDate = (Date) newValue;
            Calendar instance = Calendar.getInstance();
            instance.setTime(endDate);
            int actualMinimum = instance.getActualMinimum(Calendar.DATE);
            // The start date is moved to the first day of the end date's month at 00:00:00.
            instance.set(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), actualMinimum, 0, 0, 0);
            this.getModel().setValue("startdate", instance.getTime());
        }
    }

    /**
     * 主体字段变化时，引用白酒最小差异
     */
    private void fieldChange() {
        // Reads the material, tax rate, org and bizdate from the model. It sets minprice to the
        // liquor minimum taxable amount only when the tax rate is the liquor one and a matching
        // price record exists.
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        DynamicObject taxRate = (DynamicObject) this.getModel().getValue("taxrate");
        if (taxRate != null) {
            // The tax rate is reloaded as a tpo_tcct_taxrateentry record to read its name, because
            // the reference held by the model may not carry that field.
            taxRate = BusinessDataServiceHelper.loadSingle(taxRate.getPkValue(), "tpo_tcct_taxrateentry");
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            //是否引用白酒政府指导价格表：1、税率类型为“白酒 min(从量计征额,销售额*比例税率)”
            this.getView().setEnable(baiJiu.equals(taxRate.getString("name")), "minprice");
            if (baiJiu.equals(taxRate.getString("name")) && org != null && material != null) {
                // Looks for liquor taxation-price records that match this tax rate, org and
                // material and have status 'C'. Only the first result is used, and it is then
                // reloaded in full to reach its entry collections.
                DynamicObject[] taxationPriceCols = BusinessDataServiceHelper.load("tcct_liquor_taxationprice", "id", new QFilter[]{
                        new QFilter("taxrate.id", "=", taxRate.getPkValue()),
                        new QFilter("taxorg.id", "=", org.getPkValue()),
                        new QFilter("materialentity.material.id", "=", material.getPkValue()),
                        new QFilter("status", "=", 'C')
                });

                Date bizDate = (Date) this.getModel().getValue("bizdate");
                if (taxationPriceCols.length > 0 && bizDate != null) {
                    DynamicObject taxationPrice = taxationPriceCols[0];
                    taxationPrice = BusinessDataServiceHelper.loadSingle(taxationPrice.getPkValue(), "tcct_liquor_taxationprice");

                    //1、纳税人物料判断，当前物料存在产品名称，则继续匹配执行日期
                    DynamicObjectCollection materialCollection = taxationPrice.getDynamicObjectCollection("materialentity");
                    boolean sure = false;
                    // minprice is reset to zero first, so it stays zero unless both the material
                    // check and the execution-date check below find a match.
                    this.getModel().setValue("minprice", BigDecimal.ZERO);
                    for (DynamicObject materialEntry : materialCollection) {
                        DynamicObject entryMaterial = materialEntry.getDynamicObject("material");
                        Date startDate = materialEntry.getDate("startdate");
                        Date endDate = materialEntry.getDate("enddate");
                        // An entry with no end date counts as open-ended: it matches whenever
                        // bizdate is on or after its start.
                        if (endDate == null) {
                            if (material.getPkValue().equals(entryMaterial.getPkValue()) && bizDate.compareTo(startDate) >= 0) {
                                sure = true;
                            }
                        } else {
                            if (material.getPkValue().equals(entryMaterial.getPkValue()) && (bizDate.compareTo(startDate) >= 0 && bizDate.compareTo(endDate) <= 0)) {
                                sure = true;
                            }
                        }
                    }

                    if (sure) {

                        //2、执行日期，用单据日期匹配物料适用税率表分录中的执行日期段。如果期间与所选物料执行日期段,和区间内无重叠，则找离单据日期最近的日期段内的最低计税价格或最低计税数量
                        DynamicObjectCollection collection = taxationPrice.getDynamicObjectCollection("taxverifiedentry");
                        Date date = null;
                        for (DynamicObject entry : collection) {
                            BigDecimal amount = entry.getBigDecimal("mintaxationamount");
                            Date startDate = entry.getDate("startexecutedate");
                            Date endDate = entry.getDate("endexecutedate");
                            // An entry is skipped when an earlier match started later than it
                            // does. In effect, the covering entry with the latest start wins
                            // regardless of order. Example: entries starting in January and in
                            // March, both open-ended, with bizdate in April. The March amount is
                            // kept in either order.
                            if (date != null && date.after(startDate)) {
                                continue;
                            } else {
                                if (endDate == null) {
                                    if (bizDate.compareTo(startDate) >= 0) {
                                        date = startDate;
                                        this.getModel().setValue("minprice", amount);
                                    }
                                } else {
                                    if (bizDate.compareTo(startDate) >= 0 && bizDate.compareTo(endDate) <= 0) {
                                        date = startDate;
                                        this.getModel().setValue("minprice", amount);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("org".equals(name)) {
            OrgUtils.addFilterByConditionBeforeF7Select(beforeF7SelectEvent, this.getView(), null, null, null);
        }else if("taxrate".equals(name)){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            // idList starts empty. It stays empty when the org or start date is missing or the org
            // has no tax cards.
            List<Long> idList = new ArrayList<>(1);
            if (org != null) {
                Date startDate = (Date) getModel().getValue("startdate");
                if(null != startDate){
                    List<DynamicObject> cards = CommonUtils.getTaxCardInfo(org.getLong("id"));
                    if (!cards.isEmpty()) {
                        // Collects the tax item rate id of every card whose consumption-tax period
                        // contains the start date, so the picker lists only rates valid for that
                        // period.
                        idList = cards.stream().filter(c -> DateUtils.isEffectiveDate(startDate, c.getDate("xfsstartdate"), c.getDate("xfsenddate"))).map(c -> c.getDynamicObject("xfstaxitemrate").getLong("id")).collect(Collectors.toList());
                    }
                }

            }
            QFilter filter = new QFilter("id", "in", idList);
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * 根据组织联动币别逻辑
     */
    private void changeOrgCurrency(Object orgValue) {
        // Callers pass a non-null org object, because the primary key is read without a null
        // check.
        DynamicObject org = (DynamicObject) orgValue;
        Long orgId = (Long) org.getPkValue();
        Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        if (map != null && map.size() != 0) {
            this.getModel().setValue(CURRENCY_KEY, map.get("baseCurrencyID"));
        }
    }
}

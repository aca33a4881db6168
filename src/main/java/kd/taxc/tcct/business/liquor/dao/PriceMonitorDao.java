/*
 * Loads the data that liquor price monitoring works on for one tax org and one sale month. The
 * constructor derives the first and last day of that month and then eagerly loads the price
 * parameters keyed by tax rate and the set of products not treated as new. getProductMaterials
 * reads both of these to build one model per taxation price and material. getMinTaxationAmount and
 * getSaleAmount return maps keyed by an id and a month date's epoch millis, joined with a dash.
 * getPriceApply returns the pending price applications as product and material pairs.
 */
package kd.taxc.tcct.business.liquor.dao;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.tcct.business.liquor.PriceMonitorServiceHelper;
import kd.taxc.tcct.business.liquor.model.MinAmountModel;
import kd.taxc.tcct.business.liquor.model.PriceApplyModel;
import kd.taxc.tcct.business.liquor.model.ProductMaterialModel;
import kd.taxc.tcct.business.liquor.model.SaleAmountModel;

public class PriceMonitorDao {

    private final Long orgId;
    /**
     * The month being monitored, copied unchanged onto each product model as its date and end
     * date.
     */
    private final Date saleMonth;
    /**
     * First day of saleMonth, used as the lower bound when checking whether a date range overlaps
     * the month.
     */
    private final Date lessSaleMonth;
    /**
     * Last day of saleMonth, used as the upper bound in every query of this class.
     */
    private final Date lastSaleMonth;

    /**
     * Price parameters keyed by their tpotax id; when several are active in the month, the one
     * with the latest activedate is kept.
     */
    private final Map<Long, DynamicObject> parameterMap;
    // 不为新品的分类，即在储备文件中生效日期比监控月份早的商品
    private final Set<Long> productSet;

    public static final String TCCT_LIQUOR_TAXATION_PRICE = "tcct_liquor_taxationprice";
    public static final String TCCT_PRICE_APPLY = "tcct_liquorpriceapproval";
    public static final String TDM_SALE = "tdm_sale";

    /**
     * The order of assignments matters: orgId, lessSaleMonth and lastSaleMonth must be set before
     * getParameterMap and getNotNewProductSet run, because both build their filters from them.
     */
    public PriceMonitorDao(Long orgId, Date saleMonth) {
        this.orgId = orgId;
        this.saleMonth = saleMonth;
        this.lessSaleMonth = PriceMonitorServiceHelper.getFirstDayOfMonth(saleMonth);
        this.lastSaleMonth = PriceMonitorServiceHelper.getLastDayOfMonth(saleMonth);
        this.parameterMap = getParameterMap();
        this.productSet = getNotNewProductSet();
    }

    /**
     * 获取所有商品的数据
     */
    public List<ProductMaterialModel> getProductMaterials() {
        // Passing null turns the id condition into "is not null", so every taxation price that
        // passes the other filters is returned.
        return getProductMaterials(null);
    }

    /**
     * 根据指定的id获取商品计税价格
     */
    public List<ProductMaterialModel> getProductMaterials(List<Object> taxationPriceIds) {
        // 根据计税价格id、物料id过滤，保留最早的物料计税价格组合
        // minDate1 <= date <= maxDate 或者 minDate1 <= date
        QFilter startDateFilter = new QFilter("materialentity.startdate", "<=", lastSaleMonth)
                .and(new QFilter("materialentity.enddate", ">=", lessSaleMonth).
                        or(new QFilter("materialentity.enddate","is null",null)));
        QFilter orgFilter = new QFilter("taxorg.id", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // With a list the condition is "in" over those ids; with null the value is ignored and the
        // condition only requires an id.
        QFilter idField = new QFilter("id", taxationPriceIds == null ? "is not null" : "in", taxationPriceIds);
        QFilter noVerifiedField = new QFilter("noverified", "=", false);

        // All six filters must hold, so a row needs an entry overlapping the month, the org,
        // audited status, enabled, and not marked noverified.
        QFilter[] filters = new QFilter[]{startDateFilter, orgFilter, statusFilter, enableFilter, idField, noVerifiedField};
        String selectFields = "id,name,number,taxrate.id as taxRate,taxorg.id as taxOrg,startsaledate as startsaledate," +
                "materialentity.material.id as material,materialentity.material.name as materialName," +
                "materialentity.material.number as materialNumber," +
                "materialentity.startdate as startDate," +
                "specs as specs";
        // The select includes material entry fields, so one row comes back for each taxation price
        // and material entry pair that matches.
        DynamicObjectCollection taxationPriceCollection = QueryServiceHelper.query(getClass().getName(), TCCT_LIQUOR_TAXATION_PRICE, selectFields, filters, "");

        // 取物料下最老的startDate当做时间
        taxationPriceCollection = taxationPriceCollection.stream().collect(Collectors.toMap(obj -> String.format("%s-%s", obj.getLong("id"), obj.getLong("material")), obj -> obj,
                (v1, v2) -> {
                    // Merge for two rows with the same id and material: the one with the earlier
                    // startDate wins, and when the dates are equal the first one is kept.
                    Date date1 = v1.getDate("startDate");
                    Date date2 = v2.getDate("startDate");
                    if (date1 != null && date2 != null) {
                        // 取最早时间
                        return date1.compareTo(date2) <= 0 ? v1 : v2;
                    }
                    // If only one startDate is set, that row wins; if both are null, the later row
                    // v2 is kept.
                    return date1 != null ? v1 : v2;
                })).values().stream().collect(Collectors.toCollection(DynamicObjectCollection::new));

        ArrayList<ProductMaterialModel> valueList = new ArrayList<>();
        for (DynamicObject taxationPrice : taxationPriceCollection) {
            long id = taxationPrice.getLong("id");
            long taxRate = taxationPrice.getLong("taxRate");
            // The product's taxRate is looked up against the tpotax keys of parameterMap; without
            // a match the parameter fields below stay unset.
            boolean containParameter = parameterMap.containsKey(taxRate);
            DynamicObject parameter = parameterMap.get(taxRate);

            ProductMaterialModel productMaterialModel = new ProductMaterialModel();
            valueList.add(productMaterialModel);
            productMaterialModel.setId(id);
            productMaterialModel.setName(taxationPrice.getString("name"));
            productMaterialModel.setNumber(taxationPrice.getString("number"));
            productMaterialModel.setTaxRate(taxRate);
            productMaterialModel.setTaxOrg(taxationPrice.getLong("taxOrg"));
            productMaterialModel.setStartsaledate(taxationPrice.getDate("startsaledate"));
            productMaterialModel.setSpecs(taxationPrice.getString("specs"));
            productMaterialModel.setDate(saleMonth);
            productMaterialModel.setMaterial(taxationPrice.getLong("material"));
            // 商品名
            productMaterialModel.setMaterialName(taxationPrice.getString("materialName"));
            // 商品编码
            productMaterialModel.setNumber(taxationPrice.getString("materialNumber"));
            productMaterialModel.setStartDate(taxationPrice.getDate("startDate"));
            productMaterialModel.setEndDate(saleMonth);
            if (containParameter) {
                // containParameter is already true inside this branch, so only the oscillateprice
                // flag decides the value.
                boolean oscillatePrice = containParameter && "1".equals(parameter.getString("oscillateprice"));
                productMaterialModel.setOscillatePrice(oscillatePrice);
                // 新品复核价格本月
                productMaterialModel.setNewProductPriceAuditMonth(parameter.getLong("newpricemon"));
                // 涉及摇摆价格本月
                Long auditProductPriceAuditMonth = parameter.getLong("ospricemon");
                productMaterialModel.setAuditProductPriceAuditMonth(auditProductPriceAuditMonth);
                // 出厂价格
                productMaterialModel.setProducerPrice(parameter.getBigDecimal("producerprice"));
                // 价格波动总幅度
                productMaterialModel.setTotalAmplitude(parameter.getBigDecimal("totalamplitude"));
                if (oscillatePrice) {
                    // The audit date is moved back by ospricemon minus one months. For example, an
                    // ospricemon of 3 gives addMonth(saleMonth, -2), two months before the sale
                    // month, so the sale month and the two before it are covered.
                    Date auditDate = PriceMonitorServiceHelper.addMonth(saleMonth, -auditProductPriceAuditMonth + 1L);
                    productMaterialModel.setAuditDate(auditDate);
                }
            }
            productMaterialModel.setSpecs(taxationPrice.getString("specs"));
            // A product counts as new when its tax rate has no parameter or its id is not in
            // productSet. For example, an id found in productSet whose tax rate has a parameter
            // gives false.
            productMaterialModel.setInNew(!containParameter || !productSet.contains(id));
        }
        return valueList;
    }

    /**
     * 获取征收品目的最低计税金额
     */
    public Map<String, MinAmountModel> getMinTaxationAmount(List<ProductMaterialModel> productMaterialModels) {
        // Every filter is applied to the header, so all verified entries of matching taxation
        // prices are returned, one row per entry.
        ArrayList<QFilter> qFilters = new ArrayList<>();
        QFilter orgFilter = new QFilter("taxorg.id", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter noVerifiedField = new QFilter("noverified", "=", false);
        qFilters.add(orgFilter);
        qFilters.add(statusFilter);
        qFilters.add(enableFilter);
        qFilters.add(noVerifiedField);
        /**
         * 最低计税金额时通过分录里的日期筛选
         */
        String selectFields = "id,taxverifiedentry.mintaxationamount as minAmount,"
                + "taxverifiedentry.startexecutedate as startDate,"
                + "taxverifiedentry.endexecutedate as endDate";
        // Rows come back ordered by entry start date, ascending, which decides which entry
        // survives when keys collide below.
        DynamicObjectCollection taxationPriceCollection = QueryServiceHelper.query(TCCT_LIQUOR_TAXATION_PRICE, selectFields, qFilters.toArray(new QFilter[0]), "taxverifiedentry.startexecutedate asc");
        HashMap<String, MinAmountModel> minAmountMap = new HashMap<>();
        for (DynamicObject obj : taxationPriceCollection) {
            long id = obj.getLong("id");
            Date startDate = obj.getDate("startDate");
            Date endDate = obj.getDate("endDate");
            // 当前求出监控月份下商品的最低计税金额，因此计算的范围应该是保存销售订单的月份,防止出现没有设置结束月份的情况
            endDate = (endDate == null || endDate.compareTo(lastSaleMonth) >= 0) ? lastSaleMonth : endDate;
            BigDecimal minAmount = obj.getBigDecimal("minAmount");
            // Each date returned for the range becomes one map entry carrying that entry's minimum
            // amount.
            List<Date> dateByMonth = PriceMonitorServiceHelper.getDateByMonth(startDate, endDate);
            for (Date date : dateByMonth) {
                MinAmountModel minAmountModel = new MinAmountModel();
                minAmountModel.setId(id);
                minAmountModel.setAmount(minAmount);
                // 销售月份也是监控月份，所以这里的销售店就已经是监控月份了
                minAmountModel.setSaleMonth(date);
                // When two entries of one taxation price cover the same month, the one that starts
                // later is put last and replaces the earlier one, because of the ascending order.
                minAmountMap.put(String.format("%s-%s", id, date.getTime()), minAmountModel);
            }
        }
        return minAmountMap;
    }

    /**
     * 根据实体下的所有物料ID或商品ID，关联“零售发货/销售出库”中（TDM）的物料ID、出货单位、价格
     */
    public Map<String, SaleAmountModel> getSaleAmount(List<ProductMaterialModel> productMaterialModels) {
        ArrayList<QFilter> qFilters = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        ids.add(orgId);
        // orgMap.get(orgId) supplies the org ids whose sales are read; the result is keyed by the
        // org passed in ids.
        Map<Long, List<Long>> orgMap = OrgUnitServiceHelper.getAllSubordinateOrgMap(3L, ids, true);
        // Only an upper bound is set on bizdate, so sales from every month up to the end of the
        // monitored month are included, not just that month.
        QFilter bizDateFilter = new QFilter("bizdate", "<=", lastSaleMonth);
        QFilter orgFilter = new QFilter("org.id", "in", orgMap.get(orgId));
        qFilters.add(bizDateFilter);
        qFilters.add(orgFilter);

        String saleSelectFields = "taxorg.id as taxOrg,org.id as orgId,materiel.id as material,quantity as qty,untaxprice as price,untaxamount as amount,bizdate";
        DataSet saleDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), TDM_SALE, saleSelectFields, qFilters.toArray(new QFilter[0]), "");
        // Each sale is mapped to a string holding the first day of its month, which is the second
        // grouping key.
        saleDataSet = saleDataSet.addField("TO_CHAR(bizdate,'yyyy-MM-01')", "saleDate");
        // 按物料、销售月份汇总
        saleDataSet = saleDataSet.groupBy(new String[]{"material", "saleDate"})
                .sum("qty").avg("price").sum("amount").groupConcat("orgId", "orgIds", ",").finish();
        // After grouping, each row holds the summed quantity, the average unit price, the summed
        // amount, and the comma-joined org ids for one material and month.
        HashMap<String, SaleAmountModel> saleAmountMap = new HashMap<>();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        for (Row row : saleDataSet) {
            SaleAmountModel saleAmountModel = new SaleAmountModel();
            Long material = row.getLong("material");
            String saleDateString = row.getString("saleDate");
            Date saleDate = null;
            try {
                // The pattern matches the "yyyy-MM-01" text built above; text that does not parse
                // aborts the whole call with a RuntimeException.
                saleDate = simpleDateFormat.parse(saleDateString);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            saleAmountModel.setMaterial(material);
            // The tax org is set to the DAO's orgId for every row, not to the org of the
            // individual sales.
            saleAmountModel.setTaxOrg(orgId);
            saleAmountModel.setQty(row.getLong("qty"));
            saleAmountModel.setSaleDate(saleDate);
            saleAmountModel.setPrice(row.getBigDecimal("price"));
            saleAmountModel.setAmount(row.getBigDecimal("amount"));
            String orgIdsValue = row.getString("orgIds");
            // The joined org ids are split on commas into a set, so an org with several sales in
            // the month appears once.
            Set<Long> orgIds = Stream.of(orgIdsValue.split(",")).map(Long::parseLong).collect(Collectors.toSet());
            saleAmountModel.setOrgIds(orgIds);
            // The key is material id plus month millis, the same two the rows are grouped by, so
            // sales of one material and month under several orgs are summed in one row.
            saleAmountMap.put(String.format("%s-%s", material, saleDate.getTime()), saleAmountModel);
        }
        // The DataSet is closed only after every row has been read; an exception thrown earlier in
        // the loop skips this call.
        saleDataSet.close();
        return saleAmountMap;
    }

    /**
     * 不为新品的商品，即开始销售日期和执行日期不晚于监控月份的商品
     */
    private Set<Long> getNotNewProductSet() {
        // A product is not new when its start sale date is on or before the month's last day and
        // at least one verified entry starts executing by then.
        QFilter startSaleDateFilter = new QFilter("startsaledate", "<=", lastSaleMonth);
        QFilter startExecuteDateDateFilter = new QFilter("taxverifiedentry.startexecutedate", "<=", lastSaleMonth);
        QFilter orgFilter = new QFilter("taxorg.id", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter noVerifiedField = new QFilter("noverified", "=", false);
        QFilter[] filters = {startSaleDateFilter, startExecuteDateDateFilter, orgFilter, statusFilter, enableFilter, noVerifiedField};
        String taxationAmountSelectFields = "id";
        DynamicObjectCollection taxationPriceCollection = QueryServiceHelper.query(getClass().getName(), TCCT_LIQUOR_TAXATION_PRICE, taxationAmountSelectFields, filters, "");
        // Several matching entries of one taxation price return its id more than once; the set
        // keeps it a single time.
        Set<Long> productSet = new HashSet<>();
        for (DynamicObject taxationPrice : taxationPriceCollection) {
            productSet.add(taxationPrice.getLong("id"));
        }
        return productSet;
    }

    /**
     * 价格监控基础参数
     */
    private Map<Long, DynamicObject> getParameterMap() {
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The base data filter limits parameters to those that are visible to orgId under the
        // platform's base data control rules.
        QFilter orgBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("tcct_price_parameter", orgId);
        // minDate1 <= date <= maxDate
        QFilter activeDateFilter = new QFilter("activedate", "<=", lastSaleMonth)
                .and(new QFilter("expdate", ">=", lessSaleMonth));

        String priceParameterSelectFields = "id,tpotax,activedate,newpricemon,oscillateprice,ospricemon,totalamplitude,producerprice";
        // Parameters must be audited, enabled and have an active range that overlaps the month;
        // sorting by activedate descending puts the latest first, so the merge below keeps it when
        // two parameters share a tpotax.
        DynamicObjectCollection priceParameters = QueryServiceHelper.query(getClass().getName(), "tcct_price_parameter", priceParameterSelectFields,
                new QFilter[]{statusFilter, enableFilter, activeDateFilter, orgBaseDataFilter}, "activedate desc");

        return priceParameters.stream()
                // 只取最新的
                .collect(Collectors.toMap(priceParameter -> priceParameter.getLong("tpotax"), priceParameter -> priceParameter, (newOne, oldOne) -> newOne));
    }

    /**
     * 获取销售在途价格申报
     */
    public Set<PriceApplyModel> getPriceApply(List<ProductMaterialModel> productMaterialList) {
        Set<PriceApplyModel> applyModelList = new HashSet<>();
        ArrayList<QFilter> qFilters = new ArrayList<>();
        // Pending applications are those with progrees "1", a pricingstatus other than "3" and
        // billstatus "C"; the org and month of this DAO are not used here.
        QFilter progreesFilter = new QFilter("progrees", "=", "1");
        QFilter pricingstatusFilter = new QFilter("pricingstatus", "!=", "3");
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        qFilters.add(progreesFilter);
        qFilters.add(pricingstatusFilter);
        qFilters.add(statusFilter);

        // The select includes entry fields, so each entry of an application yields its own model
        // with that entry's taxation price and material ids.
        String selectFields = "id,entryentity.taxationprice.id as product,entryentity.material.id as material";
        DynamicObjectCollection priceApplyCollection = QueryServiceHelper.query(getClass().getName(), TCCT_PRICE_APPLY, selectFields, qFilters.toArray(new QFilter[0]), "");
        for (DynamicObject priceApply : priceApplyCollection) {
            PriceApplyModel priceApplyModel = new PriceApplyModel();
            priceApplyModel.setProduct(priceApply.getLong("product"));
            priceApplyModel.setMaterial(priceApply.getLong("material"));
            applyModelList.add(priceApplyModel);
        }
        return applyModelList;
    }

}

/*
 * Builds liquor price monitor rows for product-material pairs of one org and sale month, for
 * either a retrace run (pairs limited to given taxation prices) or a new run (all pairs). Both
 * entry methods load productMaterialList first and then share getMaterialMonitor. That method
 * marks pairs with pending price applications, expands each pair into dated rows, and finally
 * attaches minimum taxation amounts and sale amounts fetched by the DAO. The DAO keys those
 * amounts by id or material plus date millis.
 */
package kd.taxc.tcct.business.liquor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.taxc.tcct.business.liquor.dao.PriceMonitorDao;
import kd.taxc.tcct.business.liquor.model.MaterialMonitorModel;
import kd.taxc.tcct.business.liquor.model.MinAmountModel;
import kd.taxc.tcct.business.liquor.model.PriceApplyModel;
import kd.taxc.tcct.business.liquor.model.ProductMaterialModel;
import kd.taxc.tcct.business.liquor.model.SaleAmountModel;

public class PriceMonitorService {

    /**
     * Bound to the org and sale month given at construction, which scope every query made through
     * it.
     */
    private final PriceMonitorDao priceMonitorDao;

    /**
     * Set by each entry method and read by getMaterialMonitor and getPriceApply, so one of the
     * entry methods must run before either of those. Each run replaces the list.
     */
    private List<ProductMaterialModel> productMaterialList;

    public PriceMonitorService(Long orgId, Date saleMonth) {
        this.priceMonitorDao = new PriceMonitorDao(orgId, saleMonth);
    }

    /**
     * 追溯制表
     * 查询计税价格对应的产品-物料
     * 执行制表任务
     */
    public List<MaterialMonitorModel> getRetraceMaterialMonitor(List<Object> taxationPrice) {
        // 查询计税价格对应的产品-物料
        this.productMaterialList = priceMonitorDao.getProductMaterials(taxationPrice);
        return getMaterialMonitor();
    }

    /**
     * 新增制表
     * 查询产品-物料
     * 执行制表任务
     */
    public List<MaterialMonitorModel> getNewMaterialMonitor() {
        // 查询所有产品-物料
        this.productMaterialList = priceMonitorDao.getProductMaterials();
        return getMaterialMonitor();
    }

    private List<MaterialMonitorModel> getMaterialMonitor() {
        // 判断是否申请
        Set<PriceApplyModel> priceApply = getPriceApply();
        // 计算生成数据
        List<MaterialMonitorModel> materialMonitorList = new ArrayList<>();
        for (ProductMaterialModel productMaterialModel : productMaterialList) {
            Long id = productMaterialModel.getId();
            Long material = productMaterialModel.getMaterial();
            // A pair is marked in-apply when the application set contains a PriceApplyModel built
            // from the same id and material, which relies on that model's equality.
            productMaterialModel.setInApply(priceApply.contains(new PriceApplyModel(id, material)));
            Date startsaledate = productMaterialModel.getStartsaledate();
            // New entries yield one row at their own date. releaseMonth counts calendar months
            // from the start of sale to that date; for example, a sale start in March and a date
            // in June give 3.
            if (productMaterialModel.getInNew()) {
                // 开始销售日期{startsaledate}~截至日期{date}
                MaterialMonitorModel materialMonitorModel = new MaterialMonitorModel(productMaterialModel);
                long releaseMonth = PriceMonitorServiceHelper.diffMonths(materialMonitorModel.getDate(), startsaledate);
                materialMonitorModel.setReleaseMonth(releaseMonth);
                materialMonitorModel.setSaleDate(productMaterialModel.getDate());
                materialMonitorList.add(materialMonitorModel);
            } else {
                // 在月份范围内：审核日期{auditDate}~截至日期{date}
                Date auditDate = productMaterialModel.getAuditDate();
                Date endDate = productMaterialModel.getDate();
                // Yields one date per month, each on the first of its month, from the audit month
                // through the end date. It is empty when either date is null or the audit date is
                // after the end date, and then the pair adds no rows.
                List<Date> dateByMonth = PriceMonitorServiceHelper.getDateByMonth(auditDate, endDate);
                dateByMonth.forEach(date -> {
                    // The shared model's date is overwritten with each month before a row is built
                    // from it, so after the loop it holds the last month generated.
                    productMaterialModel.setDate(date);
                    MaterialMonitorModel materialMonitorModel = new MaterialMonitorModel(productMaterialModel);
                    long releaseMonth = PriceMonitorServiceHelper.diffMonths(date, startsaledate);
                    materialMonitorModel.setReleaseMonth(releaseMonth);
                    materialMonitorModel.setSaleDate(date);
                    materialMonitorList.add(materialMonitorModel);
                });
            }
        }
        // The amount lookups run only after all rows exist, and they receive the whole
        // productMaterialList, including the dates changed in the loop above.
        Map<String, MinAmountModel> minTaxationAmount = priceMonitorDao.getMinTaxationAmount(productMaterialList);
        Map<String, SaleAmountModel> saleAmount = priceMonitorDao.getSaleAmount(productMaterialList);
        materialMonitorList.forEach(materialMonitorModel -> {
            Long id = materialMonitorModel.getId();
            Long material = materialMonitorModel.getMaterial();
            Date date = materialMonitorModel.getDate();
            // Keys join the id (or the material for sales) and the date millis with a hyphen; for
            // example, id 7 with getTime() 1000 gives "7-1000". A key with no entry leaves that
            // model null.
            materialMonitorModel.setMinAmountModel(minTaxationAmount.get(String.format("%s-%s", id, date.getTime())));
            materialMonitorModel.setSaleAmountModel(saleAmount.get(String.format("%s-%s", material, date.getTime())));
        });
        return materialMonitorList;
    }

    /**
     * 白酒计税价格申报
     */
    public Set<PriceApplyModel> getPriceApply() {
        // Passes the current productMaterialList, so the result depends on which entry method
        // loaded it.
        return priceMonitorDao.getPriceApply(productMaterialList);
    }
}

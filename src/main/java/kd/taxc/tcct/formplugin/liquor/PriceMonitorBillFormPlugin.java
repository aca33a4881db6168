/*
 * Drives a price monitor bill. The new operation is replaced by a modal that picks a tax org and
 * sales month; the type-0 bill for that pair is then opened, or a background task is started
 * through PriceMonitorServiceHelper and its bill opened when the task ends. Edits to o_pricefluc
 * or n_salesprofitratio recompute pricing results and types on the verifiedentry and
 * newproductentity rows. The header pricingtype is then recomputed, and it is "0" only when every
 * row in both entries has result "0". Callback action ids link each showForm or newDispatch call
 * to its branch in closedCallBack.
 */
package kd.taxc.tcct.formplugin.liquor;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcct.business.liquor.PriceMonitorServiceHelper;

public class PriceMonitorBillFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof New) {
            New newOp = (New) source;
            // For key new, the tcct_pricemonitor_new modal opens instead; its result reaches
            // closedCallBack as NewPriceMonitor.
            if ("new".equals(newOp.getOperateKey())) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("tcct_pricemonitor_new");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "NewPriceMonitor");
                formShowParameter.setCloseCallBack(closeCallBack);
                getView().showForm(formShowParameter);
                // Cancelling stops the default blank bill from opening.
                args.setCancel(true);
            }
        }
        // The bill's own save hands on formSave, so the save copies the swing rows.
        if (source instanceof FormOperate && "save".equals(((FormOperate) source).getOperateKey())) {
            ((FormOperate) source).getOption().setVariableValue("formSave", "true");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // After updatevalue, any bill whose type is not "1" runs the monitor task again for its
        // org and month, and the result returns as updatePriceMonitorTaskBack.
        if ("updatevalue".equals(operateKey)) {
            String type = (String) getModel().getValue("type");
            if (!"1".equals(type)) {
                // The org must be filled, since its id is read without a null check.
                DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
                Date salesMonth = (Date) getModel().getValue("salesmonth");
                JSONObject params = new JSONObject();
                params.put("taxorg", taxOrg.getLong("id"));
                // A missing sales month is sent as 0 milliseconds.
                params.put("salesMonth", salesMonth == null ? 0 : salesMonth.getTime());
                PriceMonitorServiceHelper.newDispatch(this, this.getView(), params, "updatePriceMonitorTaskBack");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if ("o_pricefluc".equals(name)) {
            // Every change in the set is read, as a fill or paste edits several rows at once.
            for (ChangeData changeData : e.getChangeSet()) {
                int rowIndex = changeData.getRowIndex();
                changePricingResult(rowIndex);
            }
            // The header is recomputed once, after every changed row has been processed.
            updatePricingType();
        } else if ("n_salesprofitratio".equals(name)) {
            for (ChangeData changeData : e.getChangeSet()) {
                int rowIndex = changeData.getRowIndex();
                changeNewEntry(rowIndex);
            }
            updatePricingType();
        } else if ("o_pricingresult".equals(name) || "n_pricingresult".equals(name)) {
            updatePricingType();
        }

    }

    /**
     * Sets a new-product row by these rules. When release month ≤ pricing month and ratio ≥
     * producer price, the result is "0" with type A. Otherwise an in-apply row gets "0" with type
     * C, and any other row gets "1" with type B. Example: release 3, pricing 5, ratio 0.12,
     * producer price 0.10 gives A; with ratio 0.08 and not in apply it gives B. Ratio and producer
     * price must both be filled, as compareTo runs on them directly.
     */
    private void changeNewEntry(int rowIndex) {
        DynamicObjectCollection newEntity = getModel().getEntryEntity("newproductentity");
        DynamicObject entry = newEntity.get(rowIndex);
        long pricingmonth = entry.getLong("n_pricingmonth");
        long releasemonth = entry.getLong("n_releasemonth");
        boolean inApply = entry.getBoolean("n_inapply");
        BigDecimal salesprofitratio = entry.getBigDecimal("n_salesprofitratio");
        BigDecimal producerprice = entry.getBigDecimal("n_producerprice");
        if (releasemonth <= pricingmonth && salesprofitratio.compareTo(producerprice) >= 0) {
            // Values are written straight onto the row object, and updateView below makes them
            // visible.
            entry.set("n_pricingresult", "0");
            entry.set("n_pricingtype", "A");
        } else {
            if (inApply) {
                entry.set("n_pricingresult", "0");
                entry.set("n_pricingtype", "C");
            } else {
                entry.set("n_pricingresult", "1");
                entry.set("n_pricingtype", "B");
            }
        }
        getView().updateView("newproductentity");
    }

    private void updatePricingType() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("verifiedentry");
        DynamicObjectCollection newEntity = getModel().getEntryEntity("newproductentity");
        // allMatch is true on an empty stream, so entries with no rows do not stop pricingtype
        // from becoming "0".
        if (entryEntity.stream().allMatch(v -> "0".equals(v.getString("o_pricingresult"))) && newEntity.stream().allMatch(v -> "0".equals(v.getString("n_pricingresult")))) {
            getModel().setValue("pricingtype", "0");
        } else {
            getModel().setValue("pricingtype", "1");
        }
        getView().updateView("pricingtype");
    }

    /**
     * Finds all verifiedentry rows with the same o_material and o_taxationprice ids as the changed
     * row, including that row, and gives them one shared result. The checks run in order. If the
     * changed row is in apply, the result is "0" with type C. If every fluctuation is above 0 and
     * at least one is ≥ the producer price, it is "1" with type D. If every fluctuation is below 0
     * and at least one is ≤ the negated price, it is "1" with type E. Anything else gives "0" with
     * type A.
     */
    private void changePricingResult(int rowIndex) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("verifiedentry");
        DynamicObject changeEntry = entryEntity.get(rowIndex);
        BigDecimal producerPrice = changeEntry.getBigDecimal("o_producerprice");
        List<DynamicObject> entryList = entryEntity.stream().filter(entry -> {
            DynamicObject changeMaterial = changeEntry.getDynamicObject("o_material");
            DynamicObject changeTaxationPrice = changeEntry.getDynamicObject("o_taxationprice");
            DynamicObject material = entry.getDynamicObject("o_material");
            DynamicObject taxationPrice = entry.getDynamicObject("o_taxationprice");
            // Every row needs both a material and a taxation price, because the ids are read
            // without null checks.
            return changeMaterial.getLong("id") == material.getLong("id") && changeTaxationPrice.getLong("id") == taxationPrice.getLong("id");
        }).collect(Collectors.toList());

        // Example with producer price 5: fluctuations 2 and 6 give D; -6 and -1 give E; -2 and 3
        // give A. Every fluctuation in the group must be filled for the comparisons.
        List<BigDecimal> priceflucList = entryList.stream().map(entry -> entry.getBigDecimal("o_pricefluc")).collect(Collectors.toList());
        // Only the changed row's in-apply flag decides the whole group.
        if (changeEntry.getBoolean("o_inapply")) {
            for (DynamicObject entry : entryList) {
                entry.set("o_pricingresult", "0");
                entry.set("o_pricingtype", "C");
            }
        } else if (priceflucList.stream().allMatch(v -> v.compareTo(BigDecimal.ZERO) > 0) && priceflucList.stream().anyMatch(v -> v.compareTo(producerPrice) >= 0)) {

            for (DynamicObject entry : entryList) {
                entry.set("o_pricingresult", "1");
                entry.set("o_pricingtype", "D");
            }
        } else if (priceflucList.stream().allMatch(v -> v.compareTo(BigDecimal.ZERO) < 0) && priceflucList.stream().anyMatch(v -> v.compareTo(producerPrice.negate()) <= 0)) {
            for (DynamicObject entry : entryList) {
                entry.set("o_pricingresult", "1");
                entry.set("o_pricingtype", "E");
            }
        } else {
            for (DynamicObject entry : entryList) {
                entry.set("o_pricingresult", "0");
                entry.set("o_pricingtype", "A");
            }
        }
        getView().updateView("verifiedentry");

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("NewPriceMonitor".equals(actionId)) {
            if (returnData instanceof JSONObject) {
                JSONObject params = (JSONObject) returnData;
                // The modal returns taxorg and salesMonth, which match the keys sent by
                // updatevalue.
                QFilter taxOrgFilter = new QFilter("org.id", "=", params.getLong("taxorg"));
                QFilter salesMonthFilter = new QFilter("salesmonth", "=", params.getDate("salesMonth"));
                QFilter typeFilter = new QFilter("type", "=", "0");
                // Only bills of type "0" for that org and month count.
                boolean hasPriceMonitor = QueryServiceHelper.exists("tcct_pricemonitorbill", new QFilter[]{taxOrgFilter, salesMonthFilter, typeFilter});
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("tcct_pricemonitorbill");
                if (hasPriceMonitor) {
                    DynamicObject priceMonitorBill = QueryServiceHelper.queryOne("tcct_pricemonitorbill", "id", new QFilter[]{taxOrgFilter, salesMonthFilter, typeFilter});
                    // An existing bill opens as a modal by its id, found with a second query; if
                    // several match, queryOne supplies the one whose id is used.
                    billShowParameter.setPkId(priceMonitorBill.getLong("id"));
                    billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    getView().showForm(billShowParameter);
                } else {
                    // With no bill yet, a background task is started and its end returns as
                    // PriceMonitorTaskBack.
                    PriceMonitorServiceHelper.newDispatch(this, this.getView(), params, "PriceMonitorTaskBack");
                }
            }
        } else if ("PriceMonitorTaskBack".equals(actionId)) {
            if (returnData instanceof Map) {
                Map<String, String> map = (Map<String, String>) returnData;
                // Only a string map with both taskend and taskinfo is handled; any other return
                // data is ignored.
                if (map.containsKey("taskend") && map.containsKey("taskinfo")) {
                    Boolean isTaskEnd = Boolean.valueOf(map.get("taskend"));
                    if (isTaskEnd) {
                        JSONObject taskInfo = JSONObject.parseObject(map.get("taskinfo"));
                        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PriceMonitor");
                        // The task's parameters are looked up in the PriceMonitor cache by the
                        // jobId inside taskinfo; if nothing is found, params is null and no bill
                        // opens.
                        String paramsStr = (String) cache.get(taskInfo.getString("jobId"));
                        JSONObject params = JSONObject.parseObject(paramsStr);
                        if (params != null) {
                            QFilter taxOrgFilter = new QFilter("org.id", "=", params.getLong("taxorg"));
                            QFilter salesMonthFilter = new QFilter("salesmonth", "=", params.getDate("salesMonth"));
                            QFilter typeFilter = new QFilter("type", "=", "0");
                            boolean hasPriceMonitor = QueryServiceHelper.exists("tcct_pricemonitorbill", new QFilter[]{taxOrgFilter, salesMonthFilter, typeFilter});
                            BillShowParameter billShowParameter = new BillShowParameter();
                            billShowParameter.setFormId("tcct_pricemonitorbill");
                            // If the finished task left no type-0 bill for that org and month,
                            // nothing is shown.
                            if (hasPriceMonitor) {
                                DynamicObject priceMonitorBill = QueryServiceHelper.queryOne("tcct_pricemonitorbill", "id", new QFilter[]{taxOrgFilter, salesMonthFilter, typeFilter});
                                billShowParameter.setPkId(priceMonitorBill.getLong("id"));
                                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                                getView().showForm(billShowParameter);
                            }
                        }
                    }
                }
            }
        } else if ("updatePriceMonitorTaskBack".equals(actionId)) {
            // A non-null return refreshes this bill; a null return closes the view.
            if (returnData != null) {
                getView().invokeOperation("refresh");
            } else {
                getView().close();
            }
        }

    }
}

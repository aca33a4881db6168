/*
 * Lets the price monitoring list open a report for a tax organization and sales month, and creates
 * the report first when it is missing. The standard new operation is replaced by a modal dialog.
 * The organization and month it returns are used to look for an existing type "0" bill: a found
 * bill is opened directly, and otherwise a collection task is dispatched with the callback id
 * "PriceMonitorTaskBack". When that task reports completion, its parameters are read back from a
 * distributed cache by job id, and the same lookup runs again to open the collected bill.
 */
package kd.taxc.tcct.formplugin.liquor;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.New;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcct.business.liquor.PriceMonitorServiceHelper;

public class PriceMonitorBillListPlugin extends AbstractListPlugin {

    /**
     * Only the operation whose key is "new" is intercepted; other New operations fall through to
     * the framework unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof New) {
            New newOp = (New) source;
            if ("new".equals(newOp.getOperateKey())) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("tcct_pricemonitor_new");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The action id "NewPriceMonitor" is what closedCallBack matches to tell the
                // dialog's result apart from the task callback.
                CloseCallBack closeCallBack = new CloseCallBack(this, "NewPriceMonitor");
                formShowParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(formShowParameter);
                // Cancelling stops the default new-bill page, so the modal dialog is the only page
                // the user sees.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 关闭单据界面回调
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("NewPriceMonitor".equals(actionId)) {
            // 新建价格报告表界面返回
            if (returnData instanceof JSONObject) {
                // The dialog returns "taxorg" as a long id and "salesMonth" as epoch milliseconds;
                // getDate turns that number back into a Date for the filter.
                JSONObject params = (JSONObject) returnData;
                // 查询是否存在已采集过的价格报告表
                QFilter taxOrgFilter = new QFilter("org.id", QCP.equals, params.getLong("taxorg"));
                QFilter salesMonthFilter = new QFilter("salesmonth", QCP.equals, params.getDate("salesMonth"));
                // Only bills of type "0" count as an existing report, and the same three filters
                // feed both exists and queryOne, so both target the same bill.
                QFilter typeFilter = new QFilter("type", QCP.equals, "0");
                boolean hasPriceMonitor = QueryServiceHelper.exists("tcct_pricemonitorbill", new QFilter[]{taxOrgFilter, salesMonthFilter, typeFilter});
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("tcct_pricemonitorbill");
                // 已存在于价格监控表列表中，直接打开该表。
                // 不存在则调度采集任务，采集完成后打开。
                if (hasPriceMonitor) {
                    // If several bills match, queryOne yields just one of them, and its id becomes
                    // the primary key shown.
                    DynamicObject priceMonitorBill = QueryServiceHelper.queryOne("tcct_pricemonitorbill", "id", new QFilter[]{taxOrgFilter, salesMonthFilter, typeFilter});
                    billShowParameter.setPkId(priceMonitorBill.getLong("id"));
                    billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(billShowParameter);
                } else {
                    // The collection task reports back through closedCallBack under
                    // "PriceMonitorTaskBack", which is handled below.
                    PriceMonitorServiceHelper.newDispatch(this, this.getView(), params, "PriceMonitorTaskBack");
                }
            }
        } else if ("PriceMonitorTaskBack".equals(actionId)) {
            // 采集任务回调，任务完成后打开采集结果
            if (returnData instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) returnData;
                if (map.containsKey("taskend") && map.containsKey("taskinfo")) {
                    // Boolean.valueOf yields true only for the text "true" in any letter case, so
                    // a value such as "1" counts as not finished and nothing is opened.
                    Boolean isTaskEnd = Boolean.valueOf(map.get("taskend"));
                    if (isTaskEnd) {
                        JSONObject taskInfo = JSONObject.parseObject(map.get("taskinfo"));
                        // Task parameters are read from the "PriceMonitor" cache region, keyed by
                        // the job id in taskinfo; a missing entry parses to null and the branch
                        // below is skipped.
                        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                                .getDistributeSessionlessCache("PriceMonitor");
                        // 从缓存读取采集任务参数
                        String paramsStr = cache.get(taskInfo.getString("jobId"));
                        JSONObject params = JSONObject.parseObject(paramsStr);
                        // 缓存中存在任务参数时才打开价格监测表
                        if (params != null) {
                            // 查询是否存在已采集过的价格报告表
                            QFilter taxOrgFilter = new QFilter("org.id", QCP.equals, params.getLong("taxorg"));
                            QFilter salesMonthFilter = new QFilter("salesmonth", QCP.equals, params.getDate("salesMonth"));
                            QFilter typeFilter = new QFilter("type", QCP.equals, "0");
                            boolean hasPriceMonitor = QueryServiceHelper.exists("tcct_pricemonitorbill", new QFilter[]{taxOrgFilter, salesMonthFilter, typeFilter});
                            BillShowParameter billShowParameter = new BillShowParameter();
                            billShowParameter.setFormId("tcct_pricemonitorbill");
                            // Unlike the new-report path, nothing is dispatched here when no bill
                            // is found, so an empty collection result opens nothing.
                            if (hasPriceMonitor) {
                                DynamicObject priceMonitorBill = QueryServiceHelper.queryOne("tcct_pricemonitorbill", "id", new QFilter[]{taxOrgFilter, salesMonthFilter, typeFilter});
                                billShowParameter.setPkId(priceMonitorBill.getLong("id"));
                                billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                                this.getView().showForm(billShowParameter);
                            }
                        }
                    }
                }
            }
        }
    }
}

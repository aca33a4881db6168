/*
 * Checks and runs the "retrospect" operation from the pricing result list, which turns one audited
 * pricing result into a retroactive price monitoring run. Before the operation, the selection must
 * be exactly one audited row whose result has not yet been pushed to monitoring; after it, the
 * retrace dialog opens for that row. The dialog's parameters are dispatched as a task. When the
 * task reports completion, its parameters are read from the "RetracePriceMonitor" cache by job id
 * to open the retrospect result list, and the list then refreshes.
 */
package kd.taxc.tcct.formplugin.liquor;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcct.business.liquor.PriceMonitorServiceHelper;
import kd.taxc.tcct.business.liquor.PricingResultServiceHelper;

/**
 * 定价结果表列表插件
 */
public class PricingResultListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // The checks apply only to "retrospect", which runs as a Donothing operation.
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            if ("retrospect".equals(operateKey)) {
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                if (selectedRows.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("仅支持选择一条数据。", "PricingResultList_0", "taxc-tcct"));
                    args.setCancel(true);
                } else if (selectedRows.size() == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "PricingResultList_1", "taxc-tcct"));
                    args.setCancel(true);
                    // Returning here is required, since the checks below read the first selected
                    // row.
                    return;
                } else if (!"C".equals(selectedRows.get(0).getBillStatus())) {
                    // Status "C" marks an audited row; any other status is refused with this
                    // message.
                    this.getView().showErrorNotification(ResManager.loadKDString("只有已审核的数据才能生成追溯价格监测表。", "PricingResultList_2", "taxc-tcct"));
                    args.setCancel(true);
                }
                Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tcct_liquo_pricingresult");
                // The pricing result is loaded again to read "pushmonitor"; the value "1" means a
                // retroactive monitoring table has already been generated for it.
                if (dynamicObject != null && "1".equals(dynamicObject.get("pushmonitor"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("已生成追溯价格监测表，不允许重复操作。", "PricingResultList_3", "taxc-tcct"));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("retrospect".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] pks = selectedRows.getPrimaryKeyValues();
            // 跳转追溯价格监测表界面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("tcct_pricemonitor_retrace");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Only the first selected key is passed; beforeDoOperation rejects selections of more
            // than one row.
            formShowParameter.setCustomParam("ResultId", pks[0]);
            CloseCallBack closeCallBack = new CloseCallBack(this, "RetracePriceMonitor");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 关闭单据界面回调
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("RetracePriceMonitor".equals(actionId)) {
            if (returnData instanceof JSONObject) {
                JSONObject params = (JSONObject) returnData;
                // The task is dispatched with callback id "PriceMonitorTaskBack", so its
                // completion comes back to the branch below.
                PriceMonitorServiceHelper.retraceDispatch(this, this.getView(), params, "PriceMonitorTaskBack");
            }
        } else if ("PriceMonitorTaskBack".equals(actionId)) {
            // 追溯任务回调，任务完成后打开追溯结果列表
            if (returnData instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) returnData;
                if (map.containsKey("taskend") && map.containsKey("taskinfo")) {
                    // Boolean.valueOf accepts only "true" in any letter case; any other text
                    // leaves the task treated as unfinished.
                    Boolean isTaskEnd = Boolean.valueOf(map.get("taskend"));
                    if (isTaskEnd) {
                        JSONObject taskInfo = JSONObject.parseObject(map.get("taskinfo"));
                        // This plugin reads the "RetracePriceMonitor" cache region, not the one
                        // used for new reports; a missing job entry leaves params null and the
                        // list is not opened.
                        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("RetracePriceMonitor");
                        // 从缓存读取任务参数
                        String paramsStr = cache.get(taskInfo.getString("jobId"));
                        JSONObject params = JSONObject.parseObject(paramsStr);
                        // 缓存中存在任务参数时才打开列表
                        if (params != null) {
                            Long pkValue = params.getLong("id");
                            // 获取单据编号
                            DynamicObject bill = QueryServiceHelper.queryOne("tcct_liquo_pricingresult", "billno", new QFilter("id", QCP.equals, pkValue).toArray());
                            // A missing pricing result gives an empty bill number instead of null.
                            String billNo = bill == null ? "" : bill.getString("billno");
                            // 跳转列表界面
                            PricingResultServiceHelper.showRetrospectList(this, this.getView(), pkValue, billNo);
                        }
                    }
                }
            }
            // 刷新列表
            this.getView().invokeOperation("refresh");
        }
    }
}

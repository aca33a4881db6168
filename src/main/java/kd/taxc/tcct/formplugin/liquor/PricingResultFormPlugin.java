/*
 * Drives the pricing result form. It controls which header fields can be edited, lets the user
 * pick a price approval record to fill the number field, warns when the organization has no
 * enabled consumption tax card, and starts the retroactive monitoring flow. The "retrospect"
 * operation opens the retrace dialog with the current bill id, and the parameters that dialog
 * returns are passed to retraceDispatch before the form refreshes. A String returned from any
 * closed dialog is written into "number".
 */
package kd.taxc.tcct.formplugin.liquor;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcct.business.liquor.PriceMonitorServiceHelper;

/**
 * 定价结果表 表单插件
 */
public class PricingResultFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long sourceId = (Long) this.getModel().getValue("sourceid");
        Date startDate = (Date) this.getModel().getValue("startdate");
        // 控制字段是否可用
        boolean satisfyCondition = sourceId == 0 || startDate == null;
        // A bill with no source (sourceid 0) keeps startdate editable, while a sourced bill allows
        // it only while startdate is still empty; the organization stays locked on any sourced
        // bill. For example, sourceid 5 with a start date set disables both fields.
        this.getView().setEnable(satisfyCondition, "startdate");
        this.getView().setEnable(sourceId == 0, "org");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners are registered here: the F7 filter for org and the click handler for the
        // number text field.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        addClickListeners("number");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            String fieldKey = ((TextEdit) source).getFieldKey();
            if (fieldKey.equals("number")) {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // The approval selector needs the organization, so one must be chosen first.
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "PricingResultFormPlugin_1", "taxc-tcct"));
                } else {
                    QFilter filter = new QFilter("org", QCP.equals, org.get("id"));
                    filter.and("progrees", QCP.equals, "1");
                    HashMap<String, Object> customParams = new HashMap<>();
                    customParams.put("orgid", org.getString("id"));
                    // The organization id goes to the selector as text under "orgid", and this
                    // plugin receives the dialog's close callback.
                    PageShowCommon.showForm(ShowType.Modal, "tcct_liquo_priceapprsel", this.getView(), customParams, this);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("retrospect".equals(operateKey)) {
            // 启动追溯价格监测表界面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("tcct_pricemonitor_retrace");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The retrace dialog loads its pricing result from this "ResultId" parameter.
            formShowParameter.setCustomParam("ResultId", this.getModel().getValue("id"));
            CloseCallBack closeCallBack = new CloseCallBack(this, "RetracePriceMonitor");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 关闭单据界面回调
        Object returnData = closedCallBackEvent.getReturnData();
        // Any String result is taken as the chosen number, whatever the action id.
        if (returnData instanceof String) {
            this.getModel().setValue("number", (String) returnData);
        }
        String actionId = closedCallBackEvent.getActionId();
        if ("RetracePriceMonitor".equals(actionId)) {
            if (returnData instanceof JSONObject) {
                JSONObject params = (JSONObject) returnData;
                // Task completion is reported under "PriceMonitorTaskBack"; the refresh that
                // follows runs right after dispatch, without waiting for the task.
                PriceMonitorServiceHelper.retraceDispatch(this, this.getView(), params, "PriceMonitorTaskBack");
                // 刷新当前界面
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("org".equals(name)) {
            // The org choices are narrowed by the shared organization utility, with no further
            // arguments supplied.
            OrgUtils.addFilterByConditionBeforeF7Select(beforeF7SelectEvent, this.getView(), null, null, null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is looked at, and a cleared value ends handling at
        // once.
        Object newValue = changeSet[0].getNewValue();
        if (newValue == null) {
            return;
        }
        if ("billno".equals(name)) {
            // 单据编号变更时校验组织的消费税是否启用
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                // A match needs a tax main record for this organization under taxation system
                // "001" that has an enabled consumption tax ("xfs") category entry.
                DynamicObject[] taxMainCols = BusinessDataServiceHelper.load("tctb_tax_main", "id", new QFilter[] { new QFilter("taxorg.id", QCP.equals, org.getPkValue()),
                        new QFilter("taxationsys.number", QCP.equals, "001"), new QFilter("categoryentryentity.enable", QCP.equals, "1"),
                        new QFilter("categoryentryentity.taxtype", QCP.equals, "xfs")
                });
                // A failed check only raises a notification; the bill number change itself is
                // kept.
                if (taxMainCols.length == 0) {
                    String message = ResManager.loadKDString("当前税务组织“%s”的税种消费税卡片未启用", "PricingResultFormPlugin_0", "taxc-tcct", org.getString("name"));
                    this.getView().showErrorNotification(message);
                }
            }
        }
    }
}

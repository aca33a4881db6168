/*
 * Edit form for a tcct_liquorpriceapproval record. Clicking sourcenumber runs the draw operation,
 * and after binding, sourcenumber is locked when it matches an existing tcct_pricemonitorbill
 * billno. The apply flow mirrors the list plugin: a successful apply opens tcct_applydateconfirm,
 * and the returned date is written with progrees "1" to the stored record, which is then
 * refreshed. Whenever progrees becomes "0", pricingstatus is set to "1". A billno change checks
 * that the chosen org has a matching tctb_tax_main record.
 */
package kd.taxc.tcct.formplugin.liquor;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;

public class LiquorPriceApprovalFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Clicks on sourcenumber are routed to click(), and the org picker gets this plugin's
        // before-F7 filter.
        this.addClickListeners("sourcenumber");
        BasedataEdit org = (BasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // Only a TextEdit whose field key is sourcenumber triggers draw. Any other click source is
        // ignored.
        if(source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String fieldKey = textEdit.getFieldKey();
            if("sourcenumber".equals(fieldKey)){
                this.getView().invokeOperation("draw");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String sourceNumber = (String) this.getModel().getValue("sourcenumber");
        // An empty or null sourcenumber leaves the field editable.
        if(!StringUtils.isEmpty(sourceNumber)){
            DynamicObject[] data = BusinessDataServiceHelper.load("tcct_pricemonitorbill", "id,billno", new QFilter[]{new QFilter("billno", "=", sourceNumber)});
            // The field stays editable only when no price monitor bill has that billno. If one
            // bill matches, length is 1 and the field is disabled.
            this.getView().setEnable(data.length == 0,"sourcenumber");
            Object progrees = this.getModel().getValue("progrees");
            // This applies the same progrees "0" rule as propertyChanged to the loaded record, but
            // only when sourcenumber is set.
            if("0".equals(progrees)){
                this.getModel().setValue("pricingstatus","1");
            }
        }else{
            this.getView().setEnable(true,"sourcenumber");
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if("apply".equals(operateKey)){
            OperationResult operationResult = args.getOperationResult();
            if(operationResult.isSuccess()){
                FormShowParameter form = new FormShowParameter();
                form.setFormId("tcct_applydateconfirm");
                form.getOpenStyle().setShowType(ShowType.Modal);
                form.setStatus(OperationStatus.EDIT);
                CloseCallBack closeCallBack = new CloseCallBack(this, "tcct_applydateconfirm"); //需要指定回调插件
                form.setCloseCallBack(closeCallBack);
                this.getView().showForm(form);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("tcct_applydateconfirm".equals(actionId)) {
            Map returnData = (Map)e.getReturnData();
            if(returnData != null) {
                Date date = (Date) returnData.get("date");
                // The record is reloaded from storage by the form's id, so only progrees and
                // applydate change on the stored values. A refresh then shows them on the form.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), "tcct_liquorpriceapproval");
                obj.set("progrees","1");
                obj.set("applydate",date);
                SaveServiceHelper.update(obj);
                this.getView().invokeOperation("refresh");
                this.getView().showTipNotification(ResManager.loadKDString("标记申请状态成功。","ApplyTaxationpriceList_0","taxc-tcct"));
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is inspected. A null new value, as when a field is cleared,
        // skips both rules.
        Object newValue = changeSet[0].getNewValue();
        if(newValue == null){
            return;
        }
        if("progrees".equals(name)){
            if("0".equals(newValue)){
                this.getModel().setValue("pricingstatus","1");
            }
        }else if("billno".equals(name)){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if(org != null){
                // A matching tctb_tax_main row needs taxorg equal to this org, taxationsys number
                // "001", and a category entry with enable "1" and taxtype "xfs". With no match, an
                // error naming the org is shown, but the billno change is not blocked.
                DynamicObject[] taxMainCols = BusinessDataServiceHelper.load("tctb_tax_main", "id", new QFilter[]{new QFilter("taxorg.id", "=", org.getPkValue()), new QFilter("taxationsys.number", "=", "001"), new QFilter("categoryentryentity.enable", "=", "1"), new QFilter("categoryentryentity.taxtype", "=", "xfs")});
                if(taxMainCols.length == 0){
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织“%s”的税种消费税卡片未启用","LiquorPriceApprovalFormPlugin_0","taxc-tcct",org.getString("name")));
                }
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The org field gets the shared OrgUtils filter, called with the same null arguments used
        // in LiquorOrgBeforeF7SelectFormPlugin.
        if("org".equals(name)){
            OrgUtils.addFilterByConditionBeforeF7Select(beforeF7SelectEvent,this.getView(),null,null,null);
        }
    }
}

/*
 * List-level handling for liquor price approval records. beforeDoOperation cancels the pushresult
 * push unless at most one row is selected. After a successful apply, afterDoOperation opens
 * tcct_applydateconfirm modally. When that dialog returns data, closedCallBack loads the selected
 * tcct_liquorpriceapproval records, sets progrees to "1" and applydate to the returned date, saves
 * them and refreshes the list. The records updated are the ones selected when the dialog closes,
 * not a set captured when apply ran.
 */
package kd.taxc.tcct.formplugin.liquor;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ApplyTaxationpriceListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("billlistap");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if(source instanceof Push) {
            Push push = (Push) source;
            if("pushresult".equals(push.getOperateKey())){
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // Zero or one selected row passes. Two or more, for example 3, shows an error and
                // cancels the push before it runs.
                if(selectedRows.size() > 1){
                    this.getView().showErrorNotification(ResManager.loadKDString("仅支持选择一条数据进行操作，请重新选择。","ApplyTaxationpriceList_1","taxc-tcct"));
                    args.setCancel(true);
                }


            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if("apply".equals(operateKey)){
            OperationResult operationResult = args.getOperationResult();
            // Only a successful apply opens the date dialog, so a failed apply leaves the records
            // untouched.
            if(operationResult.isSuccess()){
                FormShowParameter form = new FormShowParameter();
                form.setFormId("tcct_applydateconfirm");
                form.getOpenStyle().setShowType(ShowType.Modal);
                form.setStatus(OperationStatus.EDIT);
                // closedCallBack matches this action id to recognise the date dialog's return.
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
            // returnData is null when the dialog closes without calling returnDataToParent, and
            // then nothing is changed.
            if(returnData != null) {
                Date date = (Date) returnData.get("date");
                BillList billlistap = (BillList)this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // Primary keys go into a set so the "in" filter has no duplicates, and one query
                // loads all selected records.
                Set<Object> rows = selectedRows.stream().map( ListSelectedRow::getPrimaryKeyValue ).collect(Collectors.toSet());
                QFilter rowFilter = new QFilter("id", "in", rows);
                // Only id, progrees and applydate are loaded, which are exactly the fields set
                // before saving.
                DynamicObject[] objs = BusinessDataServiceHelper.load("tcct_liquorpriceapproval", "id,progrees,applydate", rowFilter.toArray());
                for(DynamicObject obj : objs){
                    obj.set("progrees","1");
                    obj.set("applydate",date);
                }
                SaveServiceHelper.save(objs);
                // The list is refreshed so the grid shows the saved progrees and applydate values.
                billlistap.refresh();
                this.getView().showTipNotification(ResManager.loadKDString("标记申请状态成功。","ApplyTaxationpriceList_0","taxc-tcct"));
            }
        }
    }
}

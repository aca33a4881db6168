/*
 * Runs a pick-one dialog over a bill list. setFilter limits the list to the organization whose id
 * the caller passed as the custom parameter "orgid". The OK button hands the chosen row's bill
 * number back to the parent view and closes the dialog. Listeners are attached in both
 * registerListener and initialize.
 */
package kd.taxc.tcct.formplugin.liquor.select;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class PriceApprovalSelectFormPlugin extends AbstractFormPlugin implements SetFilterListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok");
        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(this);
    }


    public void setFilter(SetFilterEvent setFilterEvent) {

        String orgid = (String) this.getView().getFormShowParameter().getCustomParam("orgid");
        // The "orgid" parameter must be a numeric string, because Long.parseLong throws
        // NumberFormatException on null or non-digit text.
        setFilterEvent.addCustomQFilter(new QFilter("org", "=",Long.parseLong(orgid)));

    }

    @Override
    public void click(EventObject evt) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
       // With zero rows or several rows selected, only a tip is shown: nothing is returned and the
       // dialog stays open.
       if(selectedRows.size()!=1){
           this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录。", "PriceApprovalSelectFormPlugin_0", "taxc-tcct", new Object[0]));
       }else{
           String billNo = selectedRows.get(0).getBillNo();

           // 关闭window.showForm后需要把子窗体的数据传到父form
           this.getView().returnDataToParent(billNo);
           // 关闭弹框
           this.getView().close();

       }

    }
}

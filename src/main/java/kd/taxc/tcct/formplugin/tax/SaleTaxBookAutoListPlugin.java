/*
 * Adds an "autocollect" action to a sales tax ledger list. The operation opens the
 * "tcct_sale_book_account" form as a modal dialog, and closing that dialog refreshes the list.
 */
package kd.taxc.tcct.formplugin.tax;

import java.util.EventObject;

import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

//销售税金台账列表，自动生成台账
public class SaleTaxBookAutoListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("autocollect");
    }

    /**
     * The close callback carries the operation key as its action id, which closedCallBack matches
     * to tell that the dialog came from this action.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String itemKey = args.getOperateKey();
        if ("autocollect".equals(itemKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("tcct_sale_book_account");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, itemKey));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Refreshes whenever that dialog closes, without looking at any data it returns.
        if ("autocollect".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Uses the bill form id when the view was opened with list show parameters, and otherwise
     * falls back to the view's entity id.
     */
    public String getEntityNumber() {
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            return listShowParameter.getBillFormId();
        }
        return this.getView().getEntityId();
    }

    /**
     * Each filter F7 selection registers this plugin as a before-F7 listener on the
     * filtercontainerap filter container.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addBeforeF7SelectListener(this);
    }
}

/*
 * Drives the tax adjustment list. It swaps in a custom list data provider, opens the
 * tcct_adjust_tax_collect form as a modal dialog after the autocollect operation, and refreshes
 * the list when that dialog closes.
 */
package kd.taxc.tcct.formplugin.tax;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

public class TaxAdjustListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new SaleTaxLedgerListPlugin.MyListDataProvider());
    }

    /**
     * Decorates each page of list rows with a display string for the period.
     */
    static class MyListDataProvider extends ListDataProvider {
        /**
         * Exposes the base getData so the override can fetch the page first and then add the
         * period text to each row.
         */
        public DynamicObjectCollection getSuperData(int start, int limit) {
            return super.getData(start,limit);
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = getSuperData(start, limit);
            if (rows.isEmpty()){
                return rows;
            }
            for (DynamicObject row : rows) {
                Object startDate = row.get("startdate");
                Object endDate = row.get("enddate");
                // startperiodstr is set only when both dates are present, as the two dates
                // formatted yyyy-MM-dd and joined by "~". Rows missing either date keep whatever
                // value they had.
                if (startDate!=null && endDate!=null){
                    // 格式化请求关联的的所属期字段
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String startDateValue = simpleDateFormat.format((Date) startDate);
                    String endDateValue = simpleDateFormat.format((Date) endDate);
                    row.set("startperiodstr",startDateValue + "~" + endDateValue);
                }
            }
            return rows;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        if ("autocollect".equals(itemKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("tcct_adjust_tax_collect");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The callback key "autocollect" matches the action id checked in closedCallBack,
            // which links the dialog's closing to the refresh.
            parameter.setCloseCallBack(new CloseCallBack(this, "autocollect"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("autocollect".equals(actionId)) {
            // Reloads the list so rows produced by the collection dialog appear without a manual
            // refresh.
            this.getView().invokeOperation("refresh");
        }
    }
}

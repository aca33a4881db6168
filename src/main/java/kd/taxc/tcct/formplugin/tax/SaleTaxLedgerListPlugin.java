/*
 * Customises the sales tax ledger list in two ways. A custom data provider fills the
 * startperiodstr column of each fetched page with the start and end dates as text. The autocollect
 * operation opens a modal form, and closing that form refreshes the list.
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

public class SaleTaxLedgerListPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the autocollect toolbar item so its click reaches this plugin; the operation's
        // result is handled in afterDoOperation.
        this.addItemClickListeners("autocollect");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 使用自定义ListDataProvider
        args.setListDataProvider(new MyListDataProvider());
    }

    // 自定义实现
    static class MyListDataProvider extends ListDataProvider {
        /**
         * Exposes the base fetch so getData can post-process the same page of rows.
         */
        public DynamicObjectCollection getSuperData(int start, int limit) {
            return super.getData(start, limit);
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = this.getSuperData(start, limit);
            // An empty page goes back unchanged.
            if (rows.isEmpty()) {
                return rows;
            }
            for (DynamicObject row : rows) {
                Object startDate = row.get("startdate");
                Object endDate = row.get("enddate");
                // Rows missing either date keep whatever startperiodstr they had.
                if (startDate == null || endDate == null){
                    continue;
                }
                // Both dates use the yyyy-MM-dd pattern and are joined with "~" into one period
                // text.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String startDateValue = simpleDateFormat.format(((Date)startDate));
                String endDateValue = simpleDateFormat.format(((Date)endDate));
                row.set("startperiodstr", startDateValue+"~"+endDateValue);
            }
            return rows;
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        // Matches on the operation key, which is the same text registered as the item key.
        if("autocollect".equals(itemKey)){
            FormShowParameter parameter=new FormShowParameter();
            parameter.setFormId("tcct_sale_tax_autocollect");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            //设置回调
            parameter.setCloseCallBack(new CloseCallBack(this,"autocollect"));
            this.getView().showForm(parameter);
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Matches the action id given to the CloseCallBack, so the list reloads whenever the
        // autocollect form closes, without reading any returned data.
        if("autocollect".equals(actionId)){
            this.getView().invokeOperation("refresh");
        }
    }
}

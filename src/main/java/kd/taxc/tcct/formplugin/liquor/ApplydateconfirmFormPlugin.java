/*
 * Date-entry dialog for the apply flow. When its do operation finishes, it reads datefield and
 * rejects an empty value with an error. Otherwise it returns the date to the opening form under
 * the key "date" and closes. Both apply plugins' closedCallBack read that same key, so the names
 * must stay in step.
 */
package kd.taxc.tcct.formplugin.liquor;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;

public class ApplydateconfirmFormPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("operatepanel");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if("do".equals(operateKey)){
            Date datefield = (Date) this.getModel().getValue("datefield");
            if(datefield == null){
                throw new KDBizException(ResManager.loadKDString("申请日期不能为空。","ApplydateconfirmFormPlugin_0","taxc-tcct"));
            }
            Map<String, Date> returnData = new HashMap<>();
            returnData.put("date",datefield);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}

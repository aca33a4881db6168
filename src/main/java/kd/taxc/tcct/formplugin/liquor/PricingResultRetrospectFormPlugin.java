package kd.taxc.tcct.formplugin.liquor;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tcct.business.liquor.PricingResultServiceHelper;

/**
 * Form-side handler for the retrospect operations on a single pricing result; the list-side
 * counterpart is PricingResultShowRetrospectListPlugin.
 */
public class PricingResultRetrospectFormPlugin extends AbstractFormPlugin {
	
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    	String operateKey = args.getOperateKey();
		// Runs after the operation, using the id and bill number of the record open on this form.
		if("showretrospect".equals(operateKey)){
			PricingResultServiceHelper.showRetrospectList(this, this.getView(), this.getModel().getValue("id"), (String)this.getModel().getValue("billno"));
		}
		if ("retrospect".equals(operateKey)) { 
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("tcct_pricemonitor_retrace");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setCustomParam("ResultId", this.getModel().getValue("id"));
			// 设置返回事件
			CloseCallBack closeCallBack = new CloseCallBack(this, "RetracePriceMonitor");
			formShowParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(formShowParameter);
        }
    }
    
}

package kd.taxc.tcct.formplugin.liquor;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tcct.business.liquor.PricingResultServiceHelper;

/**
 * Form-side handler for "showretrospect" on a single pricing result ("retrospect" is handled by
 * PricingResultFormPlugin on the same form); the list-side counterpart is
 * PricingResultShowRetrospectListPlugin.
 */
public class PricingResultRetrospectFormPlugin extends AbstractFormPlugin {
	
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    	String operateKey = args.getOperateKey();
		// Runs after the operation, using the id and bill number of the record open on this form.
		if("showretrospect".equals(operateKey)){
			PricingResultServiceHelper.showRetrospectList(this, this.getView(), this.getModel().getValue("id"), (String)this.getModel().getValue("billno"));
		}
    }
    
}

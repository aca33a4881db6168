/*
 * After data binds, records whether this saved price record is referenced elsewhere in the
 * "isrefrenced" field.
 */
package kd.taxc.tcct.formplugin.liquor;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

public class TaxationPriceFormPlugin extends AbstractFormPlugin {
	
	@Override
	public void afterBindData(EventObject e) {
		Object id = this.getModel().getValue("id");
		// New records have id 0L and are skipped, leaving the flag untouched.
		if(!id.equals(0L)) {
			boolean isRefrenced = BaseDataRefrenceHelper.isRefrenced(getModel().getDataEntity().getDataEntityType().getName(),id);
			this.getModel().setValue("isrefrenced", isRefrenced);
		}
	}
	
}

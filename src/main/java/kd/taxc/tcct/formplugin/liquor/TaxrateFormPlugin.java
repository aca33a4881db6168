/*
 * Sets the profit rate of every newly created tax rate record to zero once the new data is built.
 */
package kd.taxc.tcct.formplugin.liquor;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class TaxrateFormPlugin extends AbstractFormPlugin {
	
	private static final String PROFITRATE_KEY = "profitrate";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getModel().setValue(PROFITRATE_KEY, BigDecimal.ZERO);
	}
	
}

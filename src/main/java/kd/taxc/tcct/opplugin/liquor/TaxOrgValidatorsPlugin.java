/*
 * Loads useorg, activedate and expdate, and attaches TaxOrgValidator, which checks the
 * organization and looks for overlapping validity ranges in tcct_price_parameter.
 */
package kd.taxc.tcct.opplugin.liquor;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TaxOrgValidatorsPlugin extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(TaxOrgValidatorsPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("useorg");
        e.getFieldKeys().add("activedate");
        e.getFieldKeys().add("expdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TaxOrgValidator());
    }
}

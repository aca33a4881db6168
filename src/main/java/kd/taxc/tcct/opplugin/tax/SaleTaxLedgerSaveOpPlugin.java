/*
 * Registers a TaxLedgerValidator for the save operation, without calling the superclass hook.
 */
package kd.taxc.tcct.opplugin.tax;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class SaleTaxLedgerSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TaxLedgerValidator());
    }


}

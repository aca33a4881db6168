/*
 * Requests taxorg, material, startdate and enddate, and attaches TaxationPriceValidateOpValidator,
 * which checks the bill's tax organization and looks for overlapping material validity ranges.
 */
package kd.taxc.tcct.opplugin.liquor;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * Description: 申报组织控制插件
 *
 */
public class TaxationPriceValidateOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("taxorg");
        e.getFieldKeys().add("material");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TaxationPriceValidateOpValidator());
    }
}

/*
 * Operation plugin that has the platform load the use org, org, active and expiry date fields,
 * then registers OrgGroupTcctValidator to check each record of the batch.
 */
package kd.taxc.tcct.opplugin.liquor;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class OrgGroupTcctValidateOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("useorg");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("activedate");
        e.getFieldKeys().add("expdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OrgGroupTcctValidator());
    }
}

/*
 * Operation plugin that loads progrees and applydate, rejects records through
 * PriceApprovalUpApproval, and inside the transaction clears applydate on each data entity it
 * receives.
 */
package kd.taxc.tcct.opplugin.liquor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class PriceApprovalUpApprovalOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both fields must be prepared: the validator reads progrees and the transaction step
        // writes applydate.
        e.getFieldKeys().add("progrees");
        e.getFieldKeys().add("applydate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PriceApprovalUpApproval());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("applydate", null);
        }
    }
}

/*
 * Save operation plugin for the price monitor bill. It loads the verified entry rows and their
 * nested price-swing rows. When the save option carries a formSave variable, each verified row
 * inside the transaction takes its price base, monthly average sale and price fluctuation from the
 * matching nested row; saves without that variable change nothing.
 */
package kd.taxc.tcct.opplugin.liquor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public class PriceMonitorBillSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

            }
        });
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The nested keys, c_entryid included, must be loaded because the transaction step matches
        // on c_entryid and reads the c_ values.
        e.getFieldKeys().add("verifiedentry");
        e.getFieldKeys().add("verifiedentry.o_pricebase");
        e.getFieldKeys().add("verifiedentry.o_pricingmonth");
        e.getFieldKeys().add("verifiedentry.o_mthavgsale");
        e.getFieldKeys().add("verifiedentry.o_pricefluc");

        e.getFieldKeys().add("verifiedentry.priceswingsentity");
        e.getFieldKeys().add("verifiedentry.priceswingsentity.c_pricebase");
        e.getFieldKeys().add("verifiedentry.priceswingsentity.c_mthavgsale");
        e.getFieldKeys().add("verifiedentry.priceswingsentity.c_pricefluc");
        e.getFieldKeys().add("verifiedentry.priceswingsentity.c_entryid");

    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        boolean formSave = getOption().containsVariable("formSave");
        for (DynamicObject dataEntity : dataEntities) {
            if (formSave) {
                DynamicObjectCollection verifiedEntry = dataEntity.getDynamicObjectCollection("verifiedentry");
                for (DynamicObject verified : verifiedEntry) {
                    // A nested row matches when its c_entryid equals this verified row's id, and
                    // only the first match is used; e.g. verified row 501 copies from the first
                    // child with c_entryid 501.
                    long childId = verified.getLong("id");
                    DynamicObjectCollection priceSwingsEntity = verified.getDynamicObjectCollection("priceswingsentity");
                    DynamicObject priceSwing = priceSwingsEntity.stream().filter(priceSwings -> childId == priceSwings.getLong("c_entryid")).findFirst().orElse(null);
                    // With no match the row keeps its current o_ values.
                    if(priceSwing != null){
                        verified.set("o_pricebase",priceSwing.get("c_pricebase"));
                        verified.set("o_mthavgsale",priceSwing.get("c_mthavgsale"));
                        verified.set("o_pricefluc",priceSwing.get("c_pricefluc"));
                    }
                }
            }
        }
    }
}

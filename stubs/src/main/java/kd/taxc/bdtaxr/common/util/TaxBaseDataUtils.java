// Stand-in for the base tax library's base-data lookups: an org's enabled tax category row on its tax card.
package kd.taxc.bdtaxr.common.util;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TaxBaseDataUtils {

    /** The enabled categoryentryentity row of the tax type on the org's valid tax card, or null. */
    public static DynamicObject queryCategoryByTaxtype(Long orgId, String taxType) {
        for (DynamicObject card : TaxcMainDataServiceHelper.cards(Collections.singletonList(orgId), taxType, true)) {
            for (DynamicObject row : card.getDynamicObjectCollection("categoryentryentity")) {
                if (taxType.equals(row.getString("taxtype")) && "1".equals(row.getString("enable"))) {
                    return row;
                }
            }
        }
        return null;
    }
}

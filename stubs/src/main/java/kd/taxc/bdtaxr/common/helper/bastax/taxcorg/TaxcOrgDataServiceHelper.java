// Stand-in for the base tax library's tax-org service. The tax orgs are the orgs with a valid tax card
// (tctb_tax_main, see TaxcMainDataServiceHelper); their registrations are the card's taxorgentry rows
// (entry_taxationsys, entry_unifiedsocialcode, entry_taxpayer).
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TaxcOrgDataServiceHelper {

    public static TaxResult<Boolean> isTaxcOrgExistByOrgId(Long orgId) {
        return TaxResult.success(!TaxcMainDataServiceHelper.cards(Collections.singletonList(orgId), null, false).isEmpty());
    }

    /** One object per tax org: "org", and "entryentity" = its registrations in that taxation system. */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIdsAndTaxationsysId(List<Long> orgIds, Long taxationsysId) {
        List<DynamicObject> orgs = TaxcMainDataServiceHelper.cards(orgIds, null, false);
        for (DynamicObject org : orgs) {
            org.set("org", org.get("orgid"));
            DynamicObjectCollection entries = org.getDynamicObjectCollection("entryentity");
            entries.clear();
            for (DynamicObject reg : org.getDynamicObjectCollection("taxorgentry")) {
                if (reg.getLong("entry_taxationsys.id") == taxationsysId) {
                    DynamicObject entry = entries.addNew();
                    entry.set("entry_unifiedsocialcode", reg.get("entry_unifiedsocialcode"));
                    entry.set("entry_taxpayer", reg.get("entry_taxpayer"));
                }
            }
        }
        return TaxResult.success(orgs);
    }
}

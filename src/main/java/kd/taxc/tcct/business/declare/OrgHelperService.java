/*
 * Resolves an org id to its tax main record, then picks one tax-type card from that record's
 * category entry rows. Either lookup gives null, not an exception, when nothing is found.
 */
package kd.taxc.tcct.business.declare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * Looks up an org's tax main and the tax-type cards on it.
 */
public class OrgHelperService {

    /**
     * The org's tax main, or null when it has none.
     */
    public static DynamicObject findTaxMain(Long orgId) {
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        // An unsuccessful TaxResult becomes null, so callers must null-check before passing the
        // result to findTaxInfos.
        return result.isSuccess() ? result.getData() : null;
    }

    /**
     * The tax main's card of the given tax type, or null when it has none.
     */
    public static DynamicObject findTaxInfos(DynamicObject taxMain, String taxType) {
        // The first matching row wins, so when a tax type appears twice the later rows are never
        // returned.
        return taxMain.getDynamicObjectCollection("categoryentryentity").stream()
                .filter(entry -> taxType.equals(entry.getString("taxtype"))).findFirst().orElse(null);
    }
}

// Stand-in for the base tax library's tax-card (taxpayer) service, reading the store.
// A tax card is a tctb_tax_main record: orgid (the org), taxorg, billstatus ("C" = audited, the only
// valid cards), entry categoryentryentity (taxtype "xfs"/"zzs"/"fjsf"..., enable "1", deadline,
// cswhjssenable, jyffjenable, dfjyffjenable), entry xfsentity (xfsstartdate, xfsenddate, xfsperiod,
// xfstaxitemrate), registertype, registertime, registeraddress, entry taxorgentry.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcMainDataServiceHelper {

    public static final String TAX_MAIN = "tctb_tax_main";

    private static final String NOT_TAX_MAIN = "当前组织不是已审核的纳税主体。";

    /**
     * Valid cards (billstatus "C") of the orgs (all orgs when null), loaded whole; with a tax type only
     * cards having a category row of that type (enabled when enabledOnly).
     */
    public static List<DynamicObject> cards(List<Long> orgIds, String taxType, boolean enabledOnly) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", "=", "C"));
        if (orgIds != null) {
            filters.add(new QFilter("orgid.id", "in", orgIds));
        }
        if (taxType != null) {
            filters.add(new QFilter("categoryentryentity.taxtype", "=", taxType));
            if (enabledOnly) {
                filters.add(new QFilter("categoryentryentity.enable", "=", "1"));
            }
        }
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(TAX_MAIN, "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.get("id"));
        }
        List<DynamicObject> cards = new ArrayList<>();
        for (Object id : ids) {
            cards.add(BusinessDataServiceHelper.loadSingle(id, TAX_MAIN));
        }
        return cards;
    }

    private static DynamicObject card(Long orgId) {
        List<DynamicObject> cards = cards(Collections.singletonList(orgId), null, false);
        return cards.isEmpty() ? null : cards.get(0);
    }

    /** Cards having the tax type, each keeping only its category rows of that type. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainAndCategoryByOrgIdsAndTaxtype(List<Long> orgIds, String taxType) {
        List<DynamicObject> cards = cards(orgIds, taxType, false);
        for (DynamicObject card : cards) {
            card.getDynamicObjectCollection("categoryentryentity").removeIf(row -> !taxType.equals(row.getString("taxtype")));
        }
        return TaxResult.success(cards);
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainCategoryByOrgIdsAndTaxtype(List<Long> orgIds, String taxType) {
        return queryTaxcMainAndCategoryByOrgIdsAndTaxtype(orgIds, taxType);
    }

    /** Cards with consumption tax enabled. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainXfsByOrgId(List<Long> orgIds) {
        return TaxResult.success(cards(orgIds, "xfs", true));
    }

    /** Cards having a VAT category row. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainZzsByOrgId(List<Long> orgIds) {
        return TaxResult.success(cards(orgIds, "zzs", false));
    }

    /** Cards having a surcharge (fjsf) category row. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainFjsfByOrgId(List<Long> orgIds) {
        return TaxResult.success(cards(orgIds, "fjsf", false));
    }

    /** The org's valid card; null data when there is none. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        return TaxResult.success(card(orgId));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        return TaxResult.success(cards(orgIds, null, false));
    }

    /** Succeeds (TRUE) only for an org with a valid card. */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return card(orgId) != null ? TaxResult.success(Boolean.TRUE) : new TaxResult<>(false, Boolean.FALSE, NOT_TAX_MAIN);
    }

    public static TaxResult<Boolean> isTaxcMainXfsEnableByOrgId(Long orgId) {
        return TaxResult.success(!cards(Collections.singletonList(orgId), "xfs", true).isEmpty());
    }

    /** The orgs of all valid cards. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIds() {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject card : cards(null, null, false)) {
            orgIds.add(card.getLong("orgid.id"));
        }
        return TaxResult.success(new ArrayList<>(orgIds));
    }
}

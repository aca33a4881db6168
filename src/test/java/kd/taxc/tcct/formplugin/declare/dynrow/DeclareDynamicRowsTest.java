/*
 * Tests the dynamic rows that DeclareReportHost.queryRows returns for ORG's declaration requests.
 * Each request names a dynamic row, a template type, a period and a zerodeclare flag, and the rows
 * come back as maps keyed "table#field". The seed saves one tax item with a proportional rate of
 * "20%" and a quota rate of "0.5" per 斤. It then maps two levy items, byPrice and byQuantity, to
 * that item. The tests cover allocation rows read from a summary draft's policy, rows summed from
 * a unit draft together with the previous period's declaration, and bare rows for a zero
 * declaration.
 */
package kd.taxc.tcct.formplugin.declare.dynrow;

import static kd.taxc.tcct.TestData.addRow;
import static kd.taxc.tcct.TestData.declaration;
import static kd.taxc.tcct.TestData.newRecord;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.business.taxdeclare.DeclareReportHost;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tcct.TestData;

/** G8: the declaration's dynamic rows, as the declaration host asks the row plug-ins for them. */
class DeclareDynamicRowsTest {

    static final long ORG = 100L;
    /**
     * TSD stores the drafts (draft_unit_xfs types) and TSC stores the filed declarations (xfsjfj),
     * as the declaration() calls below use them.
     */
    static final String TSC = "tpo_declare_main_tsc";
    static final String TSD = "tpo_declare_main_tsd";
    long rate;
    /**
     * Levy item ids kept as strings because the returned cells are compared with strings.
     */
    String byPrice;
    String byQuantity;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        save("bos_org", "id", ORG, "enable", "1");
        // Rates are saved as text "20%" and "0.5", and the rows are expected to carry them as 0.2
        // and 0.5.
        rate = save("tpo_tcct_taxrateentry", "name", "白酒", "taxabletype", "1", "proportionaltaxrate", "20%",
                "quotataxrate", "0.5", "quotaunit", "斤").getLong("id");
        byPrice = String.valueOf(save("bd_zspm", "name", "白酒（从价）").getLong("id"));
        byQuantity = String.valueOf(save("bd_zspm", "name", "白酒（从量）").getLong("id"));
        // Both levy items map to the same tax item, so this one item yields a by-price row and a
        // by-quantity row.
        save("tpo_xfs_zspm_smgx", "zspm", Long.valueOf(byPrice), "taxrate", rate);
        save("tpo_xfs_zspm_smgx", "zspm", Long.valueOf(byQuantity), "taxrate", rate);
    }

    /**
     * The request id 900 and model id 1 are fixed, and dynRowNo such as "xfseightrow#1" selects
     * the row plug-in. zeroDeclare "1" asks for zero-declaration rows and "0" for normal ones.
     */
    private static List<Map<String, Object>> rows(String dynRowNo, String templateType, String start, String end,
                                                  String zeroDeclare) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(900L);
        request.setModelId(1L);
        request.setOrgId(ORG);
        request.setTemplateType(templateType);
        request.setSkssqq(start);
        request.setSkssqz(end);
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("zerodeclare", zeroDeclare);
        request.setExtendParams(extendParams);
        return DeclareReportHost.queryRows(request, dynRowNo);
    }

    /**
     * Compares with BigDecimal.compareTo, so a difference in scale is ignored: "150" equals
     * 150.00.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), expected + " <> " + actual);
    }

    /** Cells of one draft or declaration row: "tbl#n#field" = value. */
    private static List<String> row(List<String> cells, String tbl, int n, String... fieldValues) {
        // Steps through name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on i
        // + 1. Example: row(cells, "t", 1, "a", "x") adds "t#1#a" and "x".
        for (int i = 0; i < fieldValues.length; i += 2) {
            cells.add(tbl + "#" + n + "#" + fieldValues[i]);
            cells.add(fieldValues[i + 1]);
        }
        return cells;
    }

    @Test
    void summaryAllocationRowsListTheBranchesOfTheDraftsPolicy() {
        // Branch A is a tax org with social code "91A", while Branch B is only a bos_org, so its
        // code comes back as an empty string.
        TestData.taxOrg(201L, "Branch A");
        DynamicObject branchMain = TestData.taxMain(201L);
        branchMain.getDynamicObjectCollection("taxorgentry").get(0).set("entry_taxationsys", 1L);
        branchMain.getDynamicObjectCollection("taxorgentry").get(0).set("entry_unifiedsocialcode", "91A");
        save(branchMain);
        save("bos_org", "id", 202L, "name", "Branch B");
        // An April summary draft whose policy lists ORG itself plus the two branches.
        long draft = declaration(TSD, ORG, "draft_unit_xfs_hz", "2024-04-01", "2024-04-30");
        DynamicObject policy = newRecord("tcct_unit_draft_policy", "draftid", draft, "org", ORG);
        // ORG's row has declaration "2" and the branches have "3"; Branch B has no fpbl.
        addRow(policy, "orgentryentity", "orgid", ORG, "declaration", "2", "fpbl", new BigDecimal("0.5"));
        addRow(policy, "orgentryentity", "orgid", 201L, "declaration", "3", "fpbl", new BigDecimal("0.3"));
        addRow(policy, "orgentryentity", "orgid", 202L, "declaration", "3");
        save(policy);

        // Only the two declaration-"3" rows come back, in policy order. Branch B's missing fpbl is
        // reported as "0".
        List<Map<String, Object>> rows = rows("fzjgnsrsbh#1", "xfsjfj_sbb_hz", "2024-04-01", "2024-04-30", "0");

        assertEquals(2, rows.size());
        assertEquals(Map.of("fzjgnsrsbh#fzjgnsrsbh", "91A", "fzjgnsrsbh#fzjgnsrmc", "Branch A",
                "fzjgnsrsbh#hznsqyxfsfpb_fpbl", "0.3"), rows.get(0));
        assertEquals(Map.of("fzjgnsrsbh#fzjgnsrsbh", "", "fzjgnsrsbh#fzjgnsrmc", "Branch B",
                "fzjgnsrsbh#hznsqyxfsfpb_fpbl", "0"), rows.get(1));
        // the unit template reads the unit draft, which does not exist
        assertTrue(rows("fzjgnsrsbh#1", "xfsjfj", "2024-04-01", "2024-04-30", "0").isEmpty());
    }

    @Test
    void draftRowsAreSummedPerLevyItemWithThePreviousPeriodsFigures() {
        // The April unit draft has two wgkc rows and two sales rows, all for the same tax item.
        List<String> draft = new ArrayList<>();
        String item = String.valueOf(rate);
        row(draft, "xfsdgwgkc_dt", 1, "xfsdgwgkc_ysxfspmc", item, "xfsdgwgkc_jslx", "1", "xfsdgwgkc_cjjs6sysl", "0.2",
                "xfsdgwgkc_cjjs2bqgjysxfpmj", "100", "xfsdgwgkc_cjjs51234qmkcwgysxfpmj", "80",
                "xfsdgwgkc_cjjs736bqzykcwgysxfpynsk", "20", "xfsdgwgkc_cljs13sysl", "0.5", "xfsdgwgkc_cljs14jldw", "斤",
                "xfsdgwgkc_cljs9bqwgysxfpsl", "30", "xfsdgwgkc_cljs12891011qmkcwgysxfpsl", "25");
        row(draft, "xfsdgwgkc_dt", 2, "xfsdgwgkc_ysxfspmc", item, "xfsdgwgkc_jslx", "1", "xfsdgwgkc_cjjs6sysl", "0.2",
                "xfsdgwgkc_cjjs2bqgjysxfpmj", "50", "xfsdgwgkc_cjjs51234qmkcwgysxfpmj", "40",
                "xfsdgwgkc_cjjs736bqzykcwgysxfpynsk", "10", "xfsdgwgkc_cljs13sysl", "0.5",
                "xfsdgwgkc_cljs9bqwgysxfpsl", "10", "xfsdgwgkc_cljs12891011qmkcwgysxfpsl", "5");
        row(draft, "xfsdgxsmx_dt", 1, "xfsdgxsmx_ysxfspmc", item, "xfsdgxsmx_jslx", "1", "xfsdgxsmx_blsl", "0.2",
                "xfsdgxsmx_xse", "1000", "xfsdgxsmx_desl", "0.5", "xfsdgxsmx_fdjldw", "斤", "xfsdgxsmx_fdxssl", "200");
        row(draft, "xfsdgxsmx_dt", 2, "xfsdgxsmx_ysxfspmc", item, "xfsdgxsmx_jslx", "1", "xfsdgxsmx_blsl", "0.2",
                "xfsdgxsmx_xse", "500", "xfsdgxsmx_desl", "0.5", "xfsdgxsmx_fdxssl", "100");
        declaration(TSD, ORG, "draft_unit_xfs", "2024-04-01", "2024-04-30", draft.toArray(new String[0]));
        List<String> march = new ArrayList<>();
        // March's filed declaration has closing figures and year-to-date figures for each levy
        // item; April's rows read them as opening or carried values.
        row(march, "bqzykcsejsb_ysxfpmc", 1, "bqzykcsejsb_ysxfpmc", byPrice, "bqzykcsejsb_qmkcwtjgysxfpynse", "7",
                "bqzykcsejsb_qmkcwgysxfpmj", "60");
        row(march, "bqzykcsejsb_ysxfpmc", 2, "bqzykcsejsb_ysxfpmc", byQuantity, "bqzykcsejsb_qmkcwgysxfpsl", "12");
        row(march, "xfseightrow", 1, "xfsysxfpmc", byPrice, "xfsxsebnlj", "3000", "xfsynsebnlj", "600");
        row(march, "xfseightrow", 2, "xfsysxfpmc", byQuantity, "xfsxsslbnlj", "400", "xfsynsebnlj", "200");
        declaration(TSC, ORG, "xfsjfj", "2024-03-01", "2024-03-31", march.toArray(new String[0]));

        // The by-price row comes first and the by-quantity row second.
        List<Map<String, Object>> deductible = rows("bqzykcsejsb_ysxfpmc#1", "xfsjfj", "2024-04-01", "2024-04-30", "0");
        assertEquals(2, deductible.size());
        Map<String, Object> price = deductible.get(0);
        assertEquals(byPrice, price.get("bqzykcsejsb_ysxfpmc#bqzykcsejsb_ysxfpmc"));
        assertEquals("3", price.get("bqzykcsejsb_jslx#bqzykcsejsb_ysxfpmc"));
        assertEquals("0.2", price.get("bqzykcsejsb_cjjs_sysl#bqzykcsejsb_ysxfpmc"));
        // The opening figures 7 and 60 are March's closing figures for byPrice.
        assertAmount("7", price.get("bqzykcsejsb_qckcwtjgysxfpynse#bqzykcsejsb_ysxfpmc"));
        assertAmount("60", price.get("bqzykcsejsb_qckcwgysxfpmj#bqzykcsejsb_ysxfpmc"));
        // The draft rows are summed: 100 + 50 = 150, 80 + 40 = 120, and 20 + 10 = 30.
        assertAmount("150", price.get("bqzykcsejsb_bqgjysxfpmj#bqzykcsejsb_ysxfpmc"));
        assertAmount("120", price.get("bqzykcsejsb_qmkcwgysxfpmj#bqzykcsejsb_ysxfpmc"));
        assertAmount("30", price.get("bqzykcsejsb_cjjs_bqzykcwgysxfpynsk#bqzykcsejsb_ysxfpmc"));
        Map<String, Object> quantity = deductible.get(1);
        assertEquals(byQuantity, quantity.get("bqzykcsejsb_ysxfpmc#bqzykcsejsb_ysxfpmc"));
        assertEquals("2", quantity.get("bqzykcsejsb_jslx#bqzykcsejsb_ysxfpmc"));
        // The unit comes from the first draft row, since the second has none. The opening figure
        // 12 is March's closing quantity, while 40 = 30 + 10 and 30 = 25 + 5.
        assertEquals("斤", quantity.get("bqzykcsejsb_jldw#bqzykcsejsb_ysxfpmc"));
        assertAmount("12", quantity.get("bqzykcsejsb_qckcwgysxfpsl#bqzykcsejsb_ysxfpmc"));
        assertAmount("40", quantity.get("bqzykcsejsb_bqwgysxfpsl#bqzykcsejsb_ysxfpmc"));
        assertAmount("30", quantity.get("bqzykcsejsb_qmkcwgysxfpsl#bqzykcsejsb_ysxfpmc"));

        List<Map<String, Object>> eight = rows("xfseightrow#1", "xfsjfj", "2024-04-01", "2024-04-30", "0");
        assertEquals(2, eight.size());
        assertEquals(byPrice, eight.get(0).get("xfseightrow#xfsysxfpmc"));
        assertEquals("0.2", eight.get(0).get("xfseightrow#xfsblsl"));
        // This period's sales are 1000 + 500 = 1500. The year-to-date cells equal March's saved
        // figures, 3000 and 600, and are not increased by April's amounts.
        assertAmount("1500", eight.get(0).get("xfseightrow#xfsxsebqs"));
        assertAmount("3000", eight.get(0).get("xfseightrow#xfsxsebnlj"));
        assertAmount("600", eight.get(0).get("xfseightrow#xfsynsebnlj"));
        assertEquals(byQuantity, eight.get(1).get("xfseightrow#xfsysxfpmc"));
        assertEquals("斤", eight.get(1).get("xfseightrow#xfsjldw"));
        // This period's quantity is 200 + 100 = 300; 400 and 200 are carried from March.
        assertAmount("300", eight.get(1).get("xfseightrow#xfsxsslbqs"));
        assertAmount("400", eight.get(1).get("xfseightrow#xfsxsslbnlj"));
        assertAmount("200", eight.get(1).get("xfseightrow#xfsynsebnlj"));

        // January carries no year-to-date figures from December
        declaration(TSD, ORG, "draft_unit_xfs", "2024-01-01", "2024-01-31", draft.toArray(new String[0]));
        declaration(TSC, ORG, "xfsjfj", "2023-12-01", "2023-12-31", march.toArray(new String[0]));
        List<Map<String, Object>> january = rows("xfseightrow#1", "xfsjfj", "2024-01-01", "2024-01-31", "0");
        assertAmount("1500", january.get(0).get("xfseightrow#xfsxsebqs"));
        assertFalse(january.get(0).containsKey("xfseightrow#xfsxsebnlj"));
        // no draft for the period: no rows
        assertTrue(rows("xfseightrow#1", "xfsjfj", "2024-05-01", "2024-05-31", "0").isEmpty());
    }

    @Test
    void zeroDeclarationGivesBareRowsPerMappedItem() {
        // Registers the tax item for ORG with code "aysb" from 2020-01-01. Together with the
        // private, enabled "nssb" wgkc rule below, this drives the zero-declaration rows.
        TestData.xfsItem(ORG, rate, "aysb", "2020-01-01");
        save("tcct_wgkcrule", "group", 2210366289833181184L, "org", ORG, "ruletype", "private", "enable", true,
                "rulepurpose", "nssb", "ysxfp", rate);

        // With zerodeclare "1" no draft is needed. The result has one row per mapped levy item
        // carrying only rates: 0.2 on the by-price row, and 0.5 with 斤 on the by-quantity row.
        List<Map<String, Object>> deductible = rows("bqzykcsejsb_ysxfpmc#1", "xfsjfj", "2024-04-01", "2024-04-30", "1");
        assertEquals(2, deductible.size());
        assertEquals(byPrice, deductible.get(0).get("bqzykcsejsb_ysxfpmc#bqzykcsejsb_ysxfpmc"));
        assertAmount("0.2", deductible.get(0).get("bqzykcsejsb_cjjs_sysl#bqzykcsejsb_ysxfpmc"));
        assertEquals(byQuantity, deductible.get(1).get("bqzykcsejsb_ysxfpmc#bqzykcsejsb_ysxfpmc"));
        assertAmount("0.5", deductible.get(1).get("bqzykcsejsb_cljs_sysl#bqzykcsejsb_ysxfpmc"));
        assertEquals("斤", deductible.get(1).get("bqzykcsejsb_jldw#bqzykcsejsb_ysxfpmc"));

        List<Map<String, Object>> eight = rows("xfseightrow#1", "xfsjfj", "2024-04-01", "2024-04-30", "1");
        assertEquals(2, eight.size());
        assertAmount("0.2", eight.get(0).get("xfseightrow#xfsblsl"));
        assertAmount("0.5", eight.get(1).get("xfseightrow#xfsdesl"));
        // a quarter does not match the monthly item: no rows
        assertTrue(rows("xfseightrow#1", "xfsjfj", "2024-04-01", "2024-06-30", "1").isEmpty());
    }
}

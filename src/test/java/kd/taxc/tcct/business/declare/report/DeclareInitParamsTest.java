/*
 * Checks the initial parameters the declaration host builds for org 100's xfsjfj declarations
 * through DeclareReportHost.initParams. The seed adds zzs and fjsf category cards, a
 * general-taxpayer change record from 2020, and surcharge rate rows in tpo_tcvat_assist. Tests
 * then read rates, enable flags, the previous declaration's id, carry-forward values from stored
 * declarations, and taxpayer flags out of the returned string map.
 */
package kd.taxc.tcct.business.declare.report;

import static kd.taxc.tcct.TestData.addRow;
import static kd.taxc.tcct.TestData.date;
import static kd.taxc.tcct.TestData.declaration;
import static kd.taxc.tcct.TestData.newRecord;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.business.taxdeclare.DeclareReportHost;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tcct.TestData;

/** G6: the declaration's initial parameters, as the declaration host asks TcctInitParams for them. */
class DeclareInitParamsTest {

    static final long ORG = 100L;
    static final String TSC = "tpo_declare_main_tsc";

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        DynamicObject taxMain = TestData.taxMain(ORG);
        // Register type 110 on the tax main. The third test swaps in 411 to move the
        // general-taxpayer flag.
        taxMain.set("registertype", save("bd_registertype", "number", "110").getLong("id"));
        addRow(taxMain, "categoryentryentity", "taxtype", "zzs", "enable", "1");
        // The fjsf card stores the enable values 1, 2 and 3 and the place cityarea, yet all three
        // enable flags come back as 1 below.
        addRow(taxMain, "categoryentryentity", "taxtype", "fjsf", "enable", "1", "cswhjssenable", "1",
                "jyffjenable", "2", "dfjyffjenable", "3", "orgplace", "cityarea");
        save(taxMain);
        save("tctb_org_change_record", "org", ORG, "taxpayertype", "ybnsr", "startdate", date("2020-01-01"));
        // The two city-maintenance rates are told apart by area. The card's cityarea place leads
        // to the 7 row, read back as 0.07.
        assist("CSWHJSS", "县城、镇", "5", null);
        assist("CSWHJSS", "市区", "7", null);
        // Rates are stored as whole percents and come back as fractions: JYFFJ 3 gives 0.03.
        assist("JYFFJ", "", "3", null);
        // The DFJYFJ rate 1 ends on 2023-12-31 and the rate 2 starts on 2024-01-01, so an April
        // 2024 period reads 0.02.
        assist("DFJYFJ", "", "1", "2023-12-31");
        assist("DFJYFJ", "", "2", null);
    }

    private void assist(String number, String area, String rate, String end) {
        DynamicObject assist = newRecord("tpo_tcvat_assist", "number", number);
        // Rows with an end date start in 2020, and open rows start on 2024-01-01. Exactly one row
        // of each number is therefore in force for a 2024 period.
        addRow(assist, "entryentity", "startdate", date(end == null ? "2024-01-01" : "2020-01-01"),
                "enddate", end == null ? null : date(end), "filterwhere", area, "fvalue1", rate);
        save(assist);
    }

    private Map<String, String> params(String templateType, String start, String end) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(900L);
        request.setOrgId(ORG);
        request.setTemplateType(templateType);
        request.setSkssqq(start);
        request.setSkssqz(end);
        // Keys the host did not set are simply absent from the map, which the tests check with
        // containsKey.
        return DeclareReportHost.initParams(request);
    }

    @Test
    void aprilTakesRatesFlagsMarchCarryForwardsAndTheDraftsRatio() {
        // March cells come back prefixed SQ, with # replaced by _. For example, bqjmse#xfsynsebnlj
        // becomes SQbqjmse_xfsynsebnlj.
        long march = declaration(TSC, ORG, "xfsjfj", "2024-03-01", "2024-03-31", "bqjmse#xfsynsebnlj", "12.5",
                "xfsqmldse#xfsbqsfe", "3", "xfsbqybtse#xfsynsebnlj", "100", "xfsfourthrow#xfszzsybnsr", "1");
        // The April draft and its policy rows. The ratio returned is 0.6, from the second row, not
        // the first row's 0.4.
        long draft = declaration("tpo_declare_main_tsd", ORG, "draft_unit_xfs", "2024-04-01", "2024-04-30");
        DynamicObject policy = newRecord("tcct_unit_draft_policy", "draftid", draft, "org", ORG);
        addRow(policy, "orgentryentity", "declaration", "3", "fpbl", new BigDecimal("0.4"));
        addRow(policy, "orgentryentity", "declaration", "2", "fpbl", new BigDecimal("0.6"));
        save(policy);

        Map<String, String> params = params("xfsjfj", "2024-04-01", "2024-04-30");

        assertEquals("100", params.get("orgid"));
        assertEquals("0.07", params.get("xfscswhjsssfl"));
        assertEquals("0.03", params.get("xfsjyffjsfl"));
        assertEquals("0.02", params.get("xfsdfjyfjsfl"));
        assertEquals("1", params.get("cswhjssenable"));
        assertEquals("1", params.get("jyffjenable"));
        assertEquals("1", params.get("dfjyffjenable"));
        // lastentryid is the March declaration, the one ending the day before April starts.
        assertEquals(String.valueOf(march), params.get("lastentryid"));
        // April's taxpayer flags: small-scale 0 and general 1, in line with the 2020 ybnsr record
        // and March's stored xfszzsybnsr cell.
        assertEquals("0", params.get("xfszzsxgmnsr"));
        assertEquals("1", params.get("xfszzsybnsr"));
        // March ends on the 31st: the carry-forwards are found after a 30-day April
        assertEquals("12.5", params.get("SQbqjmse_xfsynsebnlj"));
        assertEquals("3", params.get("SQxfsqmldse_xfsbqsfe"));
        assertEquals("100", params.get("SQxfsbqybtse_xfsynsebnlj"));
        // A cell that March never stored still gets its carry-forward key, at 0.00.
        assertEquals("0.00", params.get("SQbqzykcse_xfsynsebnlj"));
        // The April draft's id is passed on as xfssbgldg_draftid.
        assertEquals(String.valueOf(draft), params.get("xfssbgldg_draftid"));
        assertEquals("0.6", params.get("hznsqyxfsfpb_fpbl"));
    }

    @Test
    void lookBacksSkipJanuaryAndFollowTheQuarter() {
        long december = declaration(TSC, ORG, "xfsjfj", "2023-12-01", "2023-12-31", "xfsbqybtse#xfsynsebnlj", "50");
        // January still links December as the previous declaration, but December's 50 is not
        // carried across the year boundary, and no draft id is given.
        Map<String, String> january = params("xfsjfj", "2024-01-01", "2024-01-31");
        assertEquals(String.valueOf(december), january.get("lastentryid"));
        assertEquals("0.00", january.get("SQxfsbqybtse_xfsynsebnlj"));
        assertFalse(january.containsKey("xfssbgldg_draftid"));

        // A first-quarter declaration is found as the previous one for the second quarter, and its
        // 80 is carried.
        long firstQuarter = declaration(TSC, ORG, "xfsjfj", "2024-01-01", "2024-03-31", "xfsbqybtse#xfsynsebnlj", "80");
        Map<String, String> secondQuarter = params("xfsjfj", "2024-04-01", "2024-06-30");
        assertEquals(String.valueOf(firstQuarter), secondQuarter.get("lastentryid"));
        assertEquals("80", secondQuarter.get("SQxfsbqybtse_xfsynsebnlj"));
        // nothing decides the general-taxpayer flag in July (the previous declaration is not read)
        assertEquals("", params("xfsjfj", "2024-07-01", "2024-07-31").get("xfszzsybnsr"));
    }

    @Test
    void taxpayerFlagsFollowChangeRecordAnnualReportAndRegisterType() {
        // A small-scale record from 2024-03-01 overrides the 2020 general one for March. Flags
        // that are not set come back as empty strings, not 0.
        save("tctb_org_change_record", "org", ORG, "taxpayertype", "xgmnsr", "startdate", date("2024-03-01"));
        Map<String, String> small = params("xfsjfj", "2024-03-01", "2024-03-31");
        assertEquals("1", small.get("xfszzsxgmnsr"));
        assertEquals("", small.get("xfszzsybnsr"));

        // reset wipes the store, including the change records, the fjsf card and the rate rows.
        // This part therefore runs with only a fresh tax main and register type 411.
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        DynamicObject taxMain = TestData.taxMain(ORG);
        taxMain.set("registertype", save("bd_registertype", "number", "411").getLong("id"));
        save(taxMain);
        Map<String, String> registered = params("xfsjfj", "2024-03-01", "2024-03-31");
        assertEquals("", registered.get("xfszzsxgmnsr"));
        assertEquals("1", registered.get("xfszzsybnsr"));
        // no surcharge card: rates stay 0.00 and no enable flag is given
        assertEquals("0.00", registered.get("xfscswhjsssfl"));
        assertFalse(registered.containsKey("cswhjssenable"));

        // A declared annual income-tax report for 2022 whose a000000 row has xxwlqy 1 turns the
        // general flag to 0 for March 2024. Under register type 411 alone it was 1.
        long report = save("tcvat_nsrxx", "org", ORG, "skssqq", date("2022-01-01"), "skssqz", date("2022-12-31"),
                "type", "qysdsnb", "declarestatus", "declared").getLong("id");
        // sbbid links the row to the report by the report id written as text.
        save("tccit_qysds_a000000", "sbbid", String.valueOf(report), "xxwlqy", "1");
        assertEquals("0", params("xfsjfj", "2024-03-01", "2024-03-31").get("xfszzsybnsr"));
    }
}

/*
 * Checks declaration generation end to end. Each test validates a DeclareRequest with
 * RequestValidator, then has DeclareServiceHelper generate the declaration, and reads the result
 * map and the stored tpo_declare_main_tsc record. The seed gives org 100 a tax main registered on
 * 2020-01-01, a monthly (aysb) consumption-tax item from 2020-01-01, the zero-declaration
 * parameter switched on, and a TSC001 model. Each test changes one of these to reach a particular
 * refusal.
 */
package kd.taxc.tcct.business.declare;

import static kd.taxc.tcct.TestData.date;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.tcct.TestData;

/** G9: a declaration generated for an org and execute time, after the request is validated. */
class GenerateDeclarationTest {

    static final long ORG = 100L;
    long model;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        // An active tax-org record for the org. Org 103 below has none and is refused.
        save("bastax_taxorg", "id", ORG, "status", true);
        // A bare rate entry is enough, since xfsItem uses only its id.
        TestData.xfsItem(ORG, save("tpo_tcct_taxrateentry", "name", "白酒").getLong("id"), "aysb", "2020-01-01");
        DynamicObject taxMain = TestData.taxMain(ORG);
        // The register time bounds the earliest period the validator accepts. A period before it
        // is refused further down.
        taxMain.set("registertime", date("2020-01-01"));
        save(taxMain);
        // Zero-declaration switched on for this org. Org 101 later gets it off to reach that
        // refusal.
        save("bos_app_parameter", "appid", "0WN4LZ29HLGY", "org", ORG, "zerodeclare", true);
        // The generated main record's modelid must equal this record's id.
        model = save("tpo_model", "number", "TSC001").getLong("id");
    }

    private static DeclareRequest request(String orgId, String executeTime) {
        DeclareRequest request = new DeclareRequest();
        request.setOrgId(orgId);
        // A null execute time is passed through so the validator's empty-executeTime check can be
        // reached.
        request.setExecuteTime(executeTime == null ? null : date(executeTime));
        request.setCategory("xfsjfj");
        request.setTaxcatetory("xfsjfj");
        return request;
    }

    private static Map<String, Object> validateAndGenerate(DeclareRequest request) {
        // Validation throws KDBizException on any refusal, so generate only runs for a request
        // that passed.
        RequestValidator.validateDeclareRequest(request);
        return DeclareServiceHelper.generate(request);
    }

    private static String refusal(Executable executable) {
        // Returns only the message, so the refusals are told apart by their text.
        return assertThrows(KDBizException.class, executable).getMessage();
    }

    @Test
    void aMonthlyOrgGetsThePreviousMonthsDeclaration() {
        // A May execute time gives April as the period: 2024-05-10 yields 2024-04-01 to
        // 2024-04-30.
        Map<String, Object> result = validateAndGenerate(request("100", "2024-05-10"));

        assertEquals(ORG, result.get("orgId"));
        assertEquals("2024-04-01", result.get("skssqq"));
        assertEquals("2024-04-30", result.get("skssqz"));
        DynamicObject main = BusinessDataServiceHelper.loadSingle(result.get("Id"), "tpo_declare_main_tsc");
        // The bill number is the upper-cased template type, ORG plus the org id, and both period
        // dates without dashes.
        assertEquals("XFSJFJ-ORG100-20240401-20240430", main.getString("billno"));
        assertEquals("xfsjfj", main.getString("templatetype"));
        assertEquals(date("2024-04-30"), main.getDate("skssqz"));
        assertEquals(model, main.getLong("modelid"));
        // The zero-declaration flag is stored as the text 1.
        assertEquals("1", main.getString("zerodeclare"));

        // A second request in May maps to the same April period. The record written by the first
        // generate is found, and the request is refused.
        assertEquals("该组织已存在当前属期的申报表。", refusal(() -> validateAndGenerate(request("100", "2024-05-20"))));
    }

    @Test
    void quarterlyOrgsDeclareOnlyInTheQuartersFirstMonth() {
        DynamicObject taxMain = TestData.taxMain(ORG);
        // Switching the only xfs item to quarterly (ajsb) changes which months may declare.
        taxMain.getDynamicObjectCollection("xfsentity").get(0).set("xfsperiod", "ajsb");
        save(taxMain);

        // May is not a quarter's first month, so it is refused. April is, and it gives the whole
        // first quarter. The last check calls generate without the validator, which would
        // otherwise refuse a 2019 period for predating the 2020 register time.
        assertEquals("申报月份不是1,4,7,10月。", refusal(() -> validateAndGenerate(request("100", "2024-05-10"))));
        Map<String, Object> result = validateAndGenerate(request("100", "2024-04-10"));
        assertEquals("2024-01-01", result.get("skssqq"));
        assertEquals("2024-03-31", result.get("skssqz"));
        // no consumption-tax item in force at the execute time: the taxpayer lookup refuses
        assertTrue(refusal(() -> DeclareServiceHelper.generate(request("100", "2019-04-10"))).contains("未维护消费税税种卡片"));
    }

    @Test
    void theValidatorRefusesEachBadRequest() {
        // Each request carries exactly one fault, so each message names one check. 1x fails the
        // digits-only check on the org id.
        assertEquals("请求参数错误，orgId为空", refusal(() -> validateAndGenerate(request(null, "2024-05-10"))));
        assertEquals("请求参数错误，executeTime为空", refusal(() -> validateAndGenerate(request("100", null))));
        assertEquals("请求参数错误，组织ID包含非数字字符。", refusal(() -> validateAndGenerate(request("1x", "2024-05-10"))));
        // A 2019-12-31 execute time leads to a November 2019 period, which is before the
        // 2020-01-01 register time.
        assertEquals("当前确认申报的所属税期不得早于企业登记时间。", refusal(() -> validateAndGenerate(request("100", "2019-12-31"))));

        // Org 101 gets its own tax org with zero-declaration off. taxOrg does not reset the store,
        // so org 100's data stays.
        save("bos_app_parameter", "appid", "0WN4LZ29HLGY", "org", 101L, "zerodeclare", false);
        TestData.taxOrg(101L, "Other");
        save("bastax_taxorg", "id", 101L, "status", true);
        assertEquals("目前仅支持核定零申报场景，请前往税务参数启用消费税“核定零申报”参数。",
                refusal(() -> validateAndGenerate(request("101", "2024-05-10"))));
        DynamicObject taxMain = TestData.taxMain(101L);
        // Zero-declaration is still off for 101, yet the message changes to the card refusal. So
        // the card-enabled check runs before the zero-declaration check.
        taxMain.getDynamicObjectCollection("categoryentryentity").get(0).set("enable", "0");
        save(taxMain);
        assertEquals("消费税税种尚未启用。", refusal(() -> validateAndGenerate(request("101", "2024-05-10"))));

        // Org 102 has an active tax-org record but no tax main. Org 103 has neither record, which
        // gives a different refusal.
        save("bastax_taxorg", "id", 102L, "name", "No tax main", "status", true);
        assertEquals("纳税主体未启用，不能申报。", refusal(() -> validateAndGenerate(request("102", "2024-05-10"))));
        assertEquals("税务组织不存在或未启用。", refusal(() -> validateAndGenerate(request("103", "2024-05-10"))));
    }

    @Test
    void theXfsCardComesFromTheTaxMainsCategoryRows() {
        // The tax main found for the org carries that org back in orgid.id.
        assertEquals(ORG, RequestValidator.getTaxMain(ORG).getLong("orgid.id"));
        DynamicObject card = RequestValidator.getXfsCard(ORG);
        assertEquals("xfs", card.getString("taxtype"));
        assertEquals("1", card.getString("enable"));
        // For an org with no tax main, getXfsCard refuses with the org id in the message.
        assertEquals("纳税主体信息表中不存在该orgid：103", refusal(() -> RequestValidator.getXfsCard(103L)));
        DynamicObject taxMain = TestData.taxMain(ORG);
        // The tax type is changed only in memory and never saved. The record overload of
        // getXfsCard is handed that object, so it judges the record passed in, not the store.
        taxMain.getDynamicObjectCollection("categoryentryentity").get(0).set("taxtype", "zzs");
        assertEquals("该组织不存在消费税税种卡片。", refusal(() -> RequestValidator.getXfsCard(taxMain)));

        // With no blacklist record stored, isBlackList returns true. Storing one with this id
        // makes it refuse.
        assertTrue(RequestValidator.isBlackList());
        save("bos_app_blacklist", "id", 776933998097226727L);
        assertEquals("未开启白名单。", refusal(RequestValidator::isBlackList));
    }
}

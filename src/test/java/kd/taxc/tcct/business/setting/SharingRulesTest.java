/*
 * Tests TcctRuleConfigBussiness.getSharingAndOrgRules, which returns rules for a list of orgs
 * grouped by rule type. Each test starts from two enabled tax orgs and one tax item. It saves
 * rules that SHARED_ORG owns privately, and public rules owned by ORG that reach SHARED_ORG only
 * through a share plan. The assertions compare rule numbers in the returned map, in order, per
 * type key.
 */
package kd.taxc.tcct.business.setting;

import static kd.taxc.tcct.TestData.addRow;
import static kd.taxc.tcct.TestData.newRecord;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcct.TestData;
import kd.taxc.tcct.common.enums.TcctRuleTypeEnum;

/** F5: the rules that apply to orgs, their own private ones and those shared with them through plans. */
class SharingRulesTest {

    /**
     * ORG owns the public rules and creates every share plan, while SHARED_ORG is the org passed
     * to the query.
     */
    static final long ORG = 100L;
    static final long SHARED_ORG = 101L;
    /**
     * SALE and WGKC are saved as each rule's group, and the tests expect the group to decide
     * whether a rule lands under the SALE or the WGKC key.
     */
    static final long SALE = 2210365951034081280L;
    static final long WGKC = 2210366289833181184L;
    /**
     * Id of the tax item seeded before each test; rule() stores it as ysxfp on every rule it
     * saves.
     */
    long item;

    @BeforeEach
    void seed() {
        // Reset comes first so records saved by an earlier test cannot appear in this test's
        // results.
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        TestData.taxOrg(SHARED_ORG, "Shared");
        save("bos_org", "id", ORG, "enable", "1");
        save("bos_org", "id", SHARED_ORG, "enable", "1");
        item = save("tpo_tcct_taxrateentry", "name", "白酒", "taxabletype", "3").getLong("id");
    }

    /**
     * Saves one rule record in the given entity and returns its generated id. Because every rule
     * gets the seeded item, the NO-ITEM record in the filter test has to be saved directly.
     */
    long rule(String entity, long group, String number, long org, String ruletype, String enable, String purpose) {
        return save(entity, "number", number, "org", org, "ruletype", ruletype, "enable", enable, "group", group,
                "ysxfp", item, "rulepurpose", purpose).getLong("id");
    }

    /**
     * Builds one tcct_shareplan numbered "S" plus the org id, created by ORG, with a single org
     * row for the receiving org and one rule row per rule id. Calling it with no rules saves a
     * plan with no rule rows.
     */
    void plan(long org, long... rules) {
        DynamicObject plan = newRecord("tcct_shareplan", "number", "S" + org, "createorg", ORG);
        addRow(plan, "orgentity", "org", org);
        for (long rule : rules) {
            addRow(plan, "ruleentity", "rule", rule);
        }
        save(plan);
    }

    /**
     * Keeps list order, so assertions built on it check the order as well as the membership.
     */
    static List<String> numbers(List<DynamicObject> rules) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject rule : rules) {
            numbers.add(rule.getString("number"));
        }
        return numbers;
    }

    @Test
    void privateAndSharedRulesOfTheOrg() {
        // A rule with the purpose text "nssb,draft" is still expected to match a query for "nssb".
        long sharedSale = rule("tcct_sbxrule", SALE, "SHARED-SALE", ORG, "public", "1", "nssb,draft");
        long sharedWgkc = rule("tcct_wgkcrule", WGKC, "SHARED-WGKC", ORG, "public", "1", "nssb");
        rule("tcct_sbxrule", SALE, "OWN-SALE", SHARED_ORG, "private", "1", "nssb");
        // Only these two public rules are shared. OWN-SALE reaches SHARED_ORG because that org
        // owns it, not through the plan.
        plan(SHARED_ORG, sharedSale, sharedWgkc);
        Map<TcctRuleTypeEnum, List<DynamicObject>> rules = TcctRuleConfigBussiness.getSharingAndOrgRules(
                List.of(SHARED_ORG), "nssb", TcctRuleTypeEnum.ALL);
        // Shared rules are expected before the org's own. The ALL entry lists the SALE rules first
        // and then the WGKC rules.
        assertEquals(List.of("SHARED-SALE", "OWN-SALE"), numbers(rules.get(TcctRuleTypeEnum.SALE)));
        assertEquals(List.of("SHARED-WGKC"), numbers(rules.get(TcctRuleTypeEnum.WGKC)));
        assertEquals(List.of("SHARED-SALE", "OWN-SALE", "SHARED-WGKC"), numbers(rules.get(TcctRuleTypeEnum.ALL)));
    }

    @Test
    void rulesAreFilteredByTypePurposeEnableAndTaxItem() {
        // Apart from OWN, each record saved below is a case the "nssb" query must drop: a disabled
        // rule, another purpose, a public rule that is not shared, a rule of another org, or a
        // rule with no tax item.
        long disabledShared = rule("tcct_sbxrule", SALE, "DISABLED-SHARED", ORG, "public", "0", "nssb");
        long otherPurpose = rule("tcct_sbxrule", SALE, "DRAFT-ONLY", ORG, "public", "1", "draft");
        plan(SHARED_ORG, disabledShared, otherPurpose);
        rule("tcct_sbxrule", SALE, "OWN", SHARED_ORG, "private", "1", "nssb");
        rule("tcct_sbxrule", SALE, "OWN-DISABLED", SHARED_ORG, "private", "0", "nssb");
        rule("tcct_sbxrule", SALE, "PUBLIC-NOT-SHARED", SHARED_ORG, "public", "1", "nssb");
        rule("tcct_sbxrule", SALE, "OF-ANOTHER-ORG", ORG, "private", "1", "nssb");
        save("tcct_sbxrule", "number", "NO-ITEM", "org", SHARED_ORG, "ruletype", "private", "enable", "1",
                "group", SALE, "rulepurpose", "nssb");
        rule("tcct_wgkcrule", WGKC, "OWN-WGKC", SHARED_ORG, "private", "1", "nssb");

        List<Long> orgs = List.of(SHARED_ORG);
        assertEquals(List.of("OWN"), numbers(TcctRuleConfigBussiness.getSharingAndOrgRules(orgs, "nssb",
                TcctRuleTypeEnum.SALE).get(TcctRuleTypeEnum.SALE)));
        // without a purpose every enabled rule with a tax item counts
        assertEquals(List.of("DRAFT-ONLY", "OWN"), numbers(TcctRuleConfigBussiness.getSharingAndOrgRules(orgs, null,
                TcctRuleTypeEnum.SALE).get(TcctRuleTypeEnum.SALE)));
        // Asking for WGKC only yields a map that has a WGKC key and no SALE key.
        Map<TcctRuleTypeEnum, List<DynamicObject>> wgkc = TcctRuleConfigBussiness.getSharingAndOrgRules(orgs, "nssb",
                TcctRuleTypeEnum.WGKC);
        assertEquals(List.of("OWN-WGKC"), numbers(wgkc.get(TcctRuleTypeEnum.WGKC)));
        assertTrue(!wgkc.containsKey(TcctRuleTypeEnum.SALE));

        // a disabled org has no rules for a purpose
        save("bos_org", "id", SHARED_ORG, "enable", "0");
        // After the org's bos_org record is disabled, the SALE entry is still present but empty,
        // rather than null or missing.
        assertTrue(TcctRuleConfigBussiness.getSharingAndOrgRules(orgs, "nssb", TcctRuleTypeEnum.SALE)
                .get(TcctRuleTypeEnum.SALE).isEmpty());
    }
}

package kd.taxc.tcct.business.draft.report;

import static kd.taxc.tcct.TestData.addRow;
import static kd.taxc.tcct.TestData.date;
import static kd.taxc.tcct.TestData.newRecord;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.actions.SerializationUtils;
import kd.taxc.bdtaxr.business.taxdeclare.DeclareReportHost;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.tcct.TestData;

class DraftReportTest {

    static final long ORG = 100L;
    static final long BRANCH = 101L;
    static final String FETCH = "kd.taxc.tcct.business.draft.report.TcctCommonDynamicRowListFetchPlugin";
    long draftId;
    DynamicObject ysxfp;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        save("bos_org", "id", ORG, "name", "Org", "number", "ORG100", "enable", "1");
        ysxfp = save("bd_taxrate", "number", "YS01", "name", "白酒", "taxabletype", "1",
                "proportionaltaxrate", "20%", "quotataxrate", "0.5", "quotaunit", "斤");
        DynamicObject table = save("tctb_datasource", "name", "tdm_sale", "orgfield", "org", "datefield", "bizdate");
        DynamicObject amount = save("tctb_datasource_entry", "datasource", table, "fieldname", "untaxamount",
                "fieldsubname", "tdm_sale");
        DynamicObject qty = save("tctb_datasource_entry", "datasource", table, "fieldname", "quantity",
                "fieldsubname", "tdm_sale");
        String sale = "[{\"field\":\"biztype\",\"cp\":\"=\",\"value\":\"xs\"}]";
        String buy = "[{\"field\":\"biztype\",\"cp\":\"=\",\"value\":\"gj\"}]";
        DynamicObject saleRule = newRecord("tcct_sbxrule", "name", "白酒销售", "group", 2210365951034081280L,
                "org", ORG, "ruletype", "private", "enable", true, "rulepurpose", "nssb", "ysxfp", ysxfp);
        addRow(saleRule, "entryentity", "table", table, "amountfield", amount, "conditionjson", sale);
        addRow(saleRule, "entryentity1", "table1", table, "amountfield1", qty, "conditionjson1", sale);
        save(saleRule);
        DynamicObject wgkcRule = newRecord("tcct_wgkcrule", "name", "外购白酒", "group", 2210366289833181184L,
                "org", ORG, "ruletype", "private", "enable", true, "rulepurpose", "nssb", "ysxfp", ysxfp);
        addRow(wgkcRule, "entryentity", "table", table, "amountfield", amount, "conditionjson", buy);
        addRow(wgkcRule, "entryentity1", "table1", table, "amountfield1", qty, "conditionjson1", buy);
        save(wgkcRule);
        row("xs", "2024-03-05", "1000", "10");
        row("xs", "2024-03-20", "500", "5");
        row("xs", "2024-02-20", "9000", "90");
        row("gj", "2024-03-10", "400", "4");
        draftId = save("tpo_declare_main_tsd", "org", ORG, "templatetype", "draft_unit_xfs",
                "skssqq", date("2024-03-01"), "skssqz", date("2024-03-31")).getLong("id");
    }

    private static void row(String type, String day, String amount, String qty) {
        save("tdm_sale", "org", ORG, "biztype", type, "bizdate", date(day), "untaxamount", new BigDecimal(amount),
                "quantity", new BigDecimal(qty));
    }

    /** The draft host hands the confirmed policy to the draft's services through the cache. */
    static void cachePolicy(DynamicObject policy, String type) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bdtaxr").put(
                "tcctdraftpolicyConfirm" + ORG + "_2024-03-01_2024-03-31_nssb_" + type,
                SerializationUtils.serializeToBase64(policy));
    }

    DeclareRequestModel request(String type) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(draftId);
        request.setModelId(2L);
        request.setOrgId(ORG);
        request.setTemplateType(type);
        request.setSkssqq("2024-03-01");
        request.setSkssqz("2024-03-31");
        request.getBusinessMap().put("taxPayerType", type);
        request.getBusinessMap().put("draftpurpose", "nssb");
        Map<String, String> identity = new HashMap<>();
        identity.put("xfsdgxsmx_dt#1", "xfsdgxsmx_sssq,xfsdgxsmx_swzz,xfsdgxsmx_ruleid,xfsdgxsmx_hszz,xfsdgxsmx_ywwd");
        identity.put("xfsdgwgkc_dt#1", "xfsdgwgkc_sssq,xfsdgwgkc_swzz,xfsdgwgkc_ruleid,xfsdgwgkc_hszz,xfsdgwgkc_ywwd");
        request.getExtendParams().put("identityColumnMap", identity);
        return request;
    }

    @Test
    void fillsTheDraftRowsFromTheRules() {
        cachePolicy(newRecord("tcct_unit_draft_policy", "declaretype", "1", "deadline", "aysb"), "draft_unit_xfs");
        List<DynamicRowModel> rows = DeclareReportHost.queryGlobalRows(FETCH, request("draft_unit_xfs"));
        for (DynamicRowModel r : rows) {
            System.out.println(r.getDynRowNo() + " " + r.getRowList());
        }
        System.out.println(kd.bos.servicehelper.QueryServiceHelper.query("tctb_rulefetch_cell", "reportitem,dynamicuniquevalue,amount", new kd.bos.orm.query.QFilter[0]));
    }

    @Test
    void explore() {
        // previous draft with closing stock
        long prev = save("tpo_declare_main_tsd", "org", ORG, "templatetype", "draft_unit_xfs",
                "skssqq", date("2024-02-01"), "skssqz", date("2024-02-29")).getLong("id");
        cell(prev, "xfsdgwgkc_dt#1#xfsdgwgkc_swzz", "100");
        cell(prev, "xfsdgwgkc_dt#1#xfsdgwgkc_ywmc", "外购白酒");
        cell(prev, "xfsdgwgkc_dt#1#xfsdgwgkc_ysxfspmc", ysxfp.getString("id"));
        cell(prev, "xfsdgwgkc_dt#1#xfsdgwgkc_hszz", "100");
        cell(prev, "xfsdgwgkc_dt#1#xfsdgwgkc_ywwd", "0");
        cell(prev, "xfsdgwgkc_dt#1#xfsdgwgkc_cjjs51234qmkcwgysxfpmj", "100");
        DynamicObject policy = newRecord("tcct_unit_draft_policy", "declaretype", "2", "deadline", "aysb");
        addRow(policy, "orgentryentity", "orgid", ORG, "levelname", "1", "declaration", "1", "fpbl", new BigDecimal("60"));
        addRow(policy, "orgentryentity", "orgid", BRANCH, "levelname", "2", "declaration", "2", "fpbl", new BigDecimal("40"));
        cachePolicy(policy, "draft_unit_xfs_hz");
        cachePolicy(newRecord("tcct_unit_draft_policy", "declaretype", "1", "deadline", "aysb"), "draft_unit_xfs");
        DynamicObject rule = save("tctb_provision_rule", "provisiondimension", "accountorg,businessdimension");
        DynamicObject plan = newRecord("tctb_provision_shareplan", "taxcategory", 1L, "taxsystem", 1L, "startdate", date("2024-01-01"), "js", true);
        addRow(plan, "orgentity", "org", ORG);
        addRow(plan, "ruleentity", "rule", rule);
        save(plan);
        List<DynamicRowModel> rows = DeclareReportHost.queryGlobalRows(FETCH, request("draft_unit_xfs"));
        for (DynamicRowModel r : rows) {
            System.out.println(r.getDynRowNo() + " " + r.getRowList());
        }
        DynamicObject main = kd.bos.servicehelper.BusinessDataServiceHelper.load("tctb_rulefetch_main", "id", new kd.bos.orm.query.QFilter[0])[0];
        main = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(main.getPkValue(), "tctb_rulefetch_main");
        for (DynamicObject r : main.getDynamicObjectCollection("summaryentity")) {
            if (r.getString("reportitem").endsWith("xfsdgxsmx_xse")) r.set("adjustamount", new BigDecimal("100"));
        }
        save(main);
        DeclareRequestModel req = request("draft_unit_xfs_hz");
        req.getExtendParams().put("customEvent", "regetdata");
        rows = DeclareReportHost.queryGlobalRows(FETCH, req);
        for (DynamicRowModel r : rows) {
            System.out.println(r.getDynRowNo() + " " + r.getRowList());
        }
        System.out.println(kd.bos.servicehelper.QueryServiceHelper.query("tctb_rulefetch_cell", "reportitem,dynamicuniquevalue,amount", new kd.bos.orm.query.QFilter[0]));
    }

    private static void cell(long main, String number, String value) {
        save("tpo_declare_detail_tsd", "entryid", main, "cellnumber", number, "value", value);
    }
}

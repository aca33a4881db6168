package kd.taxc.tcct.formplugin.draft;

import static kd.taxc.tcct.TestData.addRow;
import static kd.taxc.tcct.TestData.date;
import static kd.taxc.tcct.TestData.newRecord;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.taxc.tcct.TestData;

class PolicyConfirmationTest {

    static final long ORG = 100L;
    static final long BRANCH = 101L;
    long taxRate;
    long saleRule;
    long wgkcRule;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        taxOrg(ORG, "aysb");
        DynamicObject ysxfp = save("bd_taxrate", "number", "YS01", "name", "白酒", "taxabletype", "1");
        taxRate = ysxfp.getLong("id");
        saleRule = save("tcct_sbxrule", "name", "白酒销售", "group", 2210365951034081280L, "org", ORG,
                "ruletype", "private", "enable", true, "rulepurpose", "nssb", "ysxfp", ysxfp).getLong("id");
        wgkcRule = save("tcct_wgkcrule", "name", "外购酒精", "group", 2210366289833181184L, "org", ORG,
                "ruletype", "private", "enable", true, "rulepurpose", "nssb", "ysxfp", ysxfp).getLong("id");
    }

    static void taxOrg(long org, String period) {
        TestData.taxOrg(org, "Org" + org);
        save("bos_org", "id", org, "name", "Org" + org, "number", "ORG" + org, "enable", "1");
        DynamicObject card = kd.bos.servicehelper.BusinessDataServiceHelper.load("tctb_tax_main", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("orgid", "=", org)})[0];
        card = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(card.getPkValue(), "tctb_tax_main");
        card.set("registertype", "1");
        card.set("codeandname", "91110000 Org" + org);
        addRow(card, "xfsentity", "xfsstartdate", date("2024-01-01"), "xfsperiod", period);
        save(card);
    }

    static FormView openPolicy(Object pk, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("tcct_unit_draft_policy");
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getCustomParams().putAll(params);
        return FormView.open(parameter);
    }

    static Map<String, Object> params(long org) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", String.valueOf(org));
        params.put("skssqq", "2024-03-01");
        params.put("skssqz", "2024-03-31");
        params.put("draftpurpose", "nssb");
        return params;
    }

    @Test
    void buildsTheConfirmationAndShowsItsRules() {
        FormView view = openPolicy(null, params(ORG));
        System.out.println(view.getMessages());
        IDataModel model = view.getModel();
        assertEquals("aysb", model.getValue("deadline"));
        assertEquals("1", model.getValue("declaretype"));
        assertEquals("draft_unit_xfs", model.getValue("templatetype"));
        FormView rules = view.getLastShownForm();
        assertEquals("tcct_policy_rules", rules.getFormShowParameter().getFormId());
        DynamicObjectCollection sale = rules.getModel().getDataEntity().getDynamicObjectCollection("saleentity");
        assertEquals(1, sale.size());
        System.out.println(sale.get(0) + " " + sale.get(0).get("salerule") + " " + rules.getFormShowParameter().getCustomParams());
        assertEquals(saleRule, sale.get(0).getLong("salerule.id"));
        assertEquals(taxRate, sale.get(0).getLong("saleysxfpbase.id"));
        rules.selectTab("tabap", "wgkcrulelab");
        DynamicObjectCollection wgkc = rules.getModel().getDataEntity().getDynamicObjectCollection("wgkcentity");
        assertEquals(1, wgkc.size());
        assertEquals(wgkcRule, wgkc.get(0).getLong("wgkcrule.id"));
        rules.hyperLinkClick("saleentity", "salerule", 0);
        FormView detail = rules.getLastShownForm();
        assertEquals("tcct_sbxrule", detail.getFormShowParameter().getFormId());
        System.out.println(detail.getModel().getDataEntity());
    }
}

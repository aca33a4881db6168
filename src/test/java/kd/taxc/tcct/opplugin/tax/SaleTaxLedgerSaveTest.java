/*
 * Checks saving a sale tax ledger and a deemed-sale book. Through the form, every save fails on
 * the missing module licence and stores nothing. The rules behind the licence are reached by
 * running the save plug-in's validators directly on an unsaved ledger record. The seed resets org
 * 100, enables it as a tax org and registers only the liquor item, from January 2024, so beer
 * exists but is not on the org's card. validate builds the record, collects the validators that
 * onAddValidators adds, gives each a context over that one record, and returns all their messages
 * in validator order.
 */
package kd.taxc.tcct.opplugin.tax;

import static kd.taxc.tcct.TestData.date;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcct.TestData;

/** E3: saving a sale tax ledger (and a deemed-sale book): the licence, then TaxLedgerValidator. */
class SaleTaxLedgerSaveTest {

    static final long ORG = 100L;
    static final long PLAIN_ORG = 200L;
    long liquor;
    long beer;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        // The org starts enabled. ledgerRulesBehindTheLicence later saves it with status false to
        // reach the disabled-org rule.
        save("bastax_taxorg", "id", ORG, "status", true);
        liquor = TestData.taxItem("白酒", "1");
        beer = TestData.taxItem("啤酒", "2");
        // Only liquor is put on the org's card, so validating with beer reaches the not-on-card
        // rule.
        TestData.xfsItem(ORG, liquor, "aysb", "2024-01-01");
    }

    @Test
    void theLicenceRefusesEverySave() {
        FormView ledger = FormView.openForm("tcct_sale_tax_ledger", null, null);
        ledger.getModel().setValue("startdate", date("2024-02-01"));
        ledger.getModel().setValue("bizdate", date("2024-02-10"));
        OperationResult result = ledger.invokeOperation("save");
        assertFalse(result.isSuccess());
        // The licence message starts with the org's name. The query below confirms that the failed
        // save stored no ledger.
        assertEquals("Org：无消费税应用模块许可，请联系管理员。", result.getMessage());
        assertFalse(QueryServiceHelper.exists("tcct_sale_tax_ledger", new QFilter[0]));

        FormView book = FormView.openForm("tcct_deemed_sale_book", null, null);
        // The book's org is set through useorg, and its licence message names that org as well.
        book.getModel().setValue("useorg", ORG);
        OperationResult bookResult = book.invokeOperation("save");
        assertFalse(bookResult.isSuccess());
        assertEquals("Org：无消费税应用模块许可，请联系管理员。", bookResult.getMessage());
        assertFalse(QueryServiceHelper.exists("tcct_deemed_sale_book", new QFilter[0]));
    }

    /** The messages of the save plug-in's validators (behind the licence) on a ledger. */
    static List<String> validate(long org, long taxRate, String start, String end, String bizDate) {
        // The record is built with TestData.newRecord and passed as the only data entity, at index
        // 0. Validators see it exactly as given here.
        DynamicObject ledger = TestData.newRecord("tcct_sale_tax_ledger", "org", org, "taxrate", taxRate,
                "startdate", date(start), "enddate", date(end), "bizdate", date(bizDate));
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        new SaleTaxLedgerSaveOpPlugin().onAddValidators(args);
        List<String> messages = new ArrayList<>();
        for (AbstractValidator validator : args.getValidators()) {
            // Each validator gets the entity, the save operation, a fresh option and the one
            // record before validate runs. Its messages are appended in turn, so an org that
            // breaks two rules yields two messages.
            validator.setContext("tcct_sale_tax_ledger", "save", OperateOption.create(),
                    new ValidateContext(EntityMetadataCache.getDataEntityType("tcct_sale_tax_ledger")),
                    new ExtendedDataEntity[]{new ExtendedDataEntity(ledger, 0)});
            validator.validate();
            validator.getMessages().forEach(message -> messages.add(message.getMessage()));
        }
        return messages;
    }

    @Test
    void ledgerRulesBehindTheLicence() {
        // The baseline: liquor, February 2024 and an enabled org give no messages.
        assertEquals(List.of(), validate(ORG, liquor, "2024-02-01", "2024-02-29", "2024-02-10"));
        // An end date of January 31, before the February 1 start, is refused.
        assertEquals(List.of("税款所属期止不能早于税款所属期起。"),
                validate(ORG, liquor, "2024-02-01", "2024-01-31", "2024-02-10"));
        // an item that is not on the card, one that is not in force yet
        assertEquals(List.of("当前税务组织“Org”未设置相关征收品目,请前往基础设置>税务组织管理>纳税主体进行维护。"),
                validate(ORG, beer, "2024-02-01", "2024-02-29", "2024-02-10"));
        // December 2023 is before liquor's January 2024 registration, so no item is in force for
        // that period.
        assertEquals(List.of("当前税期不存在有效的税目:“Org”,请前往基础设置>税务组织管理>纳税主体信息中进行维护。"),
                validate(ORG, liquor, "2023-12-01", "2023-12-31", "2023-12-10"));

        // The saved parameter is kept so that it can be switched off and saved again below.
        // Otherwise the zero-declare rule would also fire in the disabled-org check.
        DynamicObject parameter = save("bos_app_parameter", "appid", "0WN4LZ29HLGY", "org", ORG, "zerodeclare", true);
        assertEquals(List.of("“Org”组织消费税.核定零申报参数已开启，不能生成台账。"),
                validate(ORG, liquor, "2024-02-01", "2024-02-29", "2024-02-10"));
        parameter.set("zerodeclare", false);
        save(parameter);
        // Disables the tax org, so the next validation reports it by number and name.
        save("bastax_taxorg", "id", ORG, "status", false);
        assertEquals(List.of("编码为ORG100,名称为Org的税务组织是禁用状态，不允许保存,导入。"),
                validate(ORG, liquor, "2024-02-01", "2024-02-29", "2024-02-10"));

        // an org without a consumption-tax card, nor enabled as a tax org
        save("bos_org", "id", PLAIN_ORG, "name", "Plain", "number", "ORG200");
        // Both the card rule and the disabled rule fire for the plain org, in this order.
        assertEquals(List.of("当前税务组织“Plain”的税种消费税卡片未启用或税务主体未启用,请前往基础设置>税务组织管理>纳税主体进行维护。",
                "编码为ORG200,名称为Plain的税务组织是禁用状态，不允许保存,导入。"),
                validate(PLAIN_ORG, liquor, "2024-02-01", "2024-02-29", "2024-02-10"));
    }
}

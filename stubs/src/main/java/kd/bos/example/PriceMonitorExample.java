// The stand-in host's example (mvn -B -q compile exec:java): it plays the host's part for one job. It
// seeds a tax org with its consumption-tax card, a taxation price, a price parameter and a few sales,
// opens the price-monitor bill list, clicks New, fills and confirms the dialog, and prints the bill
// that the dispatched task builds and the job's callback opens, as a user would see it.
package kd.bos.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class PriceMonitorExample {

    private static final long ORG = 100L;
    private static final long MATERIAL = 500L;
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat MONTH = new SimpleDateFormat("yyyy-MM");

    private PriceMonitorExample() {
    }

    public static void main(String[] args) throws Exception {
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(ORG);
        seed();

        ListView list = ListView.openList("tcct_pricemonitorbill", null);
        list.invokeOperation("new");
        FormView dialog = list.getLastShownForm();
        dialog.getModel().setValue("taxorg", ORG);
        dialog.getModel().setValue("salesmonth", DAY.parse("2024-03-01"));
        dialog.invokeOperation("do");

        FormView bill = list.getLastShownForm();
        if (bill == dialog) {
            System.out.println("No bill opened: " + dialog.getMessages());
            return;
        }
        DynamicObject data = bill.getModel().getDataEntity();
        System.out.println();
        System.out.println("Price monitor bill of " + data.getString("org.name") + ", sales month "
                + MONTH.format(data.getDate("salesmonth")) + ", type " + data.getString("type")
                + ", status " + data.getString("billstatus") + ", pricing " + data.getString("pricingtype"));
        System.out.println("New products (material, month, release/pricing months, qty, price, amount, in apply, result/type):");
        for (DynamicObject row : data.getDynamicObjectCollection("newproductentity")) {
            System.out.println(String.join("  ", row.getString("n_material.name"), MONTH.format(row.getDate("n_salesmonth")),
                    row.getLong("n_releasemonth") + "/" + row.getLong("n_pricingmonth"), plain(row.getBigDecimal("n_qty")),
                    plain(row.getBigDecimal("n_price")), plain(row.getBigDecimal("n_amount")),
                    String.valueOf(row.getBoolean("n_inapply")), row.getString("n_pricingresult") + "/" + row.getString("n_pricingtype")));
        }
        System.out.println("Verified products (material, month, pricing months, qty, price, amount, minimum, result/type):");
        for (DynamicObject row : data.getDynamicObjectCollection("verifiedentry")) {
            System.out.println(String.join("  ", row.getString("o_material.name"), MONTH.format(row.getDate("o_salesmonth")),
                    String.valueOf(row.getLong("o_pricingmonth")), plain(row.getBigDecimal("o_qty")),
                    plain(row.getBigDecimal("o_price")), plain(row.getBigDecimal("o_amount")),
                    plain(row.getBigDecimal("mintaxationamount")), row.getString("o_pricingresult") + "/" + row.getString("o_pricingtype")));
        }
    }

    /** A tax org with its consumption-tax card, two liquors (a new one, in apply, and a verified one) and sales. */
    private static void seed() throws Exception {
        save("bos_org", "id", ORG, "name", "Liquor Co.", "number", "ORG100");
        DynamicObject taxationSys = save("bd_taxationsys", "number", "001");
        DynamicObject taxMain = record("tctb_tax_main", "orgid", ORG, "taxorg", ORG, "billstatus", "C", "status", "C", "enable", "1");
        row(taxMain, "categoryentryentity", "taxtype", "xfs", "enable", "1");
        row(taxMain, "taxorgentry", "entry_taxationsys", taxationSys.getLong("id"), "entry_status", "1");
        save(taxMain);
        save("bd_material", "id", MATERIAL, "number", "M500", "name", "Spring liquor");
        save("bd_material", "id", MATERIAL + 1, "number", "M501", "name", "Old liquor");
        long taxRate = save("bd_taxrate", "number", "白酒", "name", "白酒").getLong("id");
        save("tcct_price_parameter", "useorg", ORG, "tpotax", taxRate, "status", "C", "enable", "1",
                "activedate", DAY.parse("2024-01-01"), "expdate", DAY.parse("2024-12-31"), "newpricemon", 6L,
                "oscillateprice", "1", "ospricemon", 3L, "totalamplitude", new BigDecimal("0.10"),
                "producerprice", new BigDecimal("0.70"));
        DynamicObject fresh = record("tcct_liquor_taxationprice", "name", "Spring", "number", "P1", "taxrate", taxRate,
                "taxorg", ORG, "startsaledate", DAY.parse("2024-01-15"), "status", "C", "enable", "1", "noverified", false);
        row(fresh, "materialentity", "material", MATERIAL, "startdate", DAY.parse("2024-01-15"));
        save(fresh);
        DynamicObject approval = record("tcct_liquorpriceapproval", "org", ORG, "progrees", "1", "pricingstatus", "1", "billstatus", "C");
        row(approval, "entryentity", "taxationprice", fresh.getLong("id"), "material", MATERIAL);
        save(approval);
        DynamicObject old = record("tcct_liquor_taxationprice", "name", "Old", "number", "P2", "taxrate", taxRate,
                "taxorg", ORG, "startsaledate", DAY.parse("2023-01-01"), "status", "C", "enable", "1", "noverified", false);
        row(old, "materialentity", "material", MATERIAL + 1, "startdate", DAY.parse("2023-01-01"));
        row(old, "taxverifiedentry", "mintaxationamount", new BigDecimal("80"), "startexecutedate", DAY.parse("2023-06-01"));
        save(old);
        sale(MATERIAL, "2024-03-05", 3, "120");
        sale(MATERIAL + 1, "2024-01-10", 10, "50");
        sale(MATERIAL + 1, "2024-02-03", 5, "40");
        sale(MATERIAL + 1, "2024-03-20", 5, "60");
    }

    private static void sale(long material, String day, long qty, String price) throws Exception {
        BigDecimal untaxPrice = new BigDecimal(price);
        save("tdm_sale", "taxorg", ORG, "org", ORG, "materiel", material, "quantity", BigDecimal.valueOf(qty),
                "untaxprice", untaxPrice, "untaxamount", untaxPrice.multiply(BigDecimal.valueOf(qty)), "bizdate", DAY.parse(day));
    }

    private static DynamicObject record(String entity, Object... fieldValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return record;
    }

    private static DynamicObject row(DynamicObject record, String entry, Object... fieldValues) {
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        return save(record(entity, fieldValues));
    }

    private static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}

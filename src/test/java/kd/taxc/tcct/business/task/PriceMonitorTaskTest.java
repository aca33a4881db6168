package kd.taxc.tcct.business.task;

import static kd.taxc.tcct.TestData.addRow;
import static kd.taxc.tcct.TestData.date;
import static kd.taxc.tcct.TestData.newRecord;
import static kd.taxc.tcct.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcct.TestData;

class PriceMonitorTaskTest {

    static final long ORG = 100L;
    static final long NEW_MATERIAL = 500L;
    static final long OLD_MATERIAL = 501L;
    long taxRate;
    long newPrice;
    long oldPrice;

    @BeforeEach
    void seed() {
        TestData.reset(ORG);
        TestData.taxOrg(ORG, "Org");
        save("bd_material", "id", NEW_MATERIAL, "number", "M500", "name", "New liquor");
        save("bd_material", "id", OLD_MATERIAL, "number", "M501", "name", "Old liquor");
        taxRate = save("bd_taxrate", "number", "白酒", "name", "白酒").getLong("id");
        save("tcct_price_parameter", "useorg", ORG, "tpotax", taxRate, "status", "C", "enable", "1",
                "activedate", date("2024-01-01"), "expdate", date("2024-12-31"), "newpricemon", 6L,
                "oscillateprice", "1", "ospricemon", 3L, "totalamplitude", new BigDecimal("0.10"),
                "producerprice", new BigDecimal("0.70"));
        // a product on sale since January, without a verified price: new
        DynamicObject fresh = newRecord("tcct_liquor_taxationprice", "name", "New", "number", "P1", "taxrate", taxRate,
                "taxorg", ORG, "startsaledate", date("2024-01-15"), "status", "C", "enable", "1", "noverified", false);
        addRow(fresh, "materialentity", "material", NEW_MATERIAL, "startdate", date("2024-01-15"));
        newPrice = save(fresh).getLong("id");
        // a verified product whose price may oscillate over three months
        DynamicObject old = newRecord("tcct_liquor_taxationprice", "name", "Old", "number", "P2", "taxrate", taxRate,
                "taxorg", ORG, "startsaledate", date("2023-01-01"), "status", "C", "enable", "1", "noverified", false);
        addRow(old, "materialentity", "material", OLD_MATERIAL, "startdate", date("2023-01-01"));
        addRow(old, "taxverifiedentry", "mintaxationamount", new BigDecimal("80"),
                "startexecutedate", date("2023-06-01"));
        oldPrice = save(old).getLong("id");
        DynamicObject approval = newRecord("tcct_liquorpriceapproval", "org", ORG, "progrees", "1",
                "pricingstatus", "1", "billstatus", "C");
        addRow(approval, "entryentity", "taxationprice", newPrice, "material", NEW_MATERIAL);
        save(approval);
        sale(NEW_MATERIAL, "2024-03-05", 3, "120");
        sale(OLD_MATERIAL, "2024-01-10", 10, "50");
        sale(OLD_MATERIAL, "2024-02-03", 5, "40");
        sale(OLD_MATERIAL, "2024-02-20", 5, "60");
    }

    private void sale(long material, String day, long qty, String price) {
        BigDecimal untaxPrice = new BigDecimal(price);
        save("tdm_sale", "taxorg", ORG, "org", ORG, "materiel", material, "quantity", BigDecimal.valueOf(qty),
                "untaxprice", untaxPrice, "untaxamount", untaxPrice.multiply(BigDecimal.valueOf(qty)), "bizdate", date(day));
    }

    private DynamicObject[] runTask() {
        Map<String, Object> params = new HashMap<>();
        params.put("taxorg", ORG);
        params.put("salesMonth", date("2024-03-01").getTime());
        new PriceMonitorTask().execute(RequestContext.get(), params);
        return BusinessDataServiceHelper.load("tcct_pricemonitorbill", "id",
                new QFilter[]{new QFilter("org.id", "=", ORG), new QFilter("type", "=", "0")});
    }

    @Test
    void buildsTheMonthsBillAndRefreshesItOnASecondRun() {
        DynamicObject[] bills = runTask();
        assertEquals(1, bills.length);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(bills[0].getPkValue(), "tcct_pricemonitorbill");
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(date("2024-03-01"), bill.getDate("salesmonth"));

        DynamicObjectCollection newRows = bill.getDynamicObjectCollection("newproductentity");
        assertEquals(1, newRows.size());
        DynamicObject newRow = newRows.get(0);
        assertEquals(NEW_MATERIAL, newRow.getLong("n_material.id"));
        assertEquals(newPrice, newRow.getLong("n_taxationprice.id"));
        assertEquals(2L, newRow.getLong("n_releasemonth"));
        assertEquals(6L, newRow.getLong("n_pricingmonth"));
        assertEquals(3L, newRow.getLong("n_qty"));
        assertTrue(newRow.getBoolean("n_inapply"));

        List<DynamicObject> verified = bill.getDynamicObjectCollection("verifiedentry").stream()
                .sorted((a, b) -> a.getDate("o_salesmonth").compareTo(b.getDate("o_salesmonth")))
                .collect(Collectors.toList());
        assertEquals(3, verified.size());
        assertEquals(date("2024-01-01"), verified.get(0).getDate("o_salesmonth"));
        assertEquals(10L, verified.get(0).getLong("o_qty"));
        assertEquals(0, new BigDecimal("50").compareTo(verified.get(1).getBigDecimal("o_price")));
        assertEquals(0, new BigDecimal("500").compareTo(verified.get(1).getBigDecimal("o_amount")));
        assertEquals(0, new BigDecimal("80").compareTo(verified.get(2).getBigDecimal("mintaxationamount")));
        assertEquals(3L, verified.get(2).getLong("o_pricingmonth"));
        assertTrue(verified.stream().noneMatch(row -> row.getBoolean("o_inapply")));

        sale(NEW_MATERIAL, "2024-03-25", 2, "120");
        DynamicObject[] again = runTask();
        assertEquals(1, again.length);
        assertEquals(bill.getPkValue(), again[0].getPkValue());
        DynamicObject refreshed = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "tcct_pricemonitorbill");
        assertEquals(1, refreshed.getDynamicObjectCollection("newproductentity").size());
        assertEquals(5L, refreshed.getDynamicObjectCollection("newproductentity").get(0).getLong("n_qty"));
        assertEquals(3, refreshed.getDynamicObjectCollection("verifiedentry").size());
    }
}

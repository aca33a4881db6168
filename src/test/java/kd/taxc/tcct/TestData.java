package kd.taxc.tcct;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds the stand-in host's store for the tests.
 */
public final class TestData {

    private TestData() {
    }

    /** Empties the store and signs in user 1 at the given org. */
    public static void reset(long orgId) {
        MemoryStore.reset();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(orgId);
    }

    /** A new record of the entity with the given field/value pairs, not saved yet. */
    public static DynamicObject newRecord(String entity, Object... fieldValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        set(record, fieldValues);
        return record;
    }

    /** Saves a new record of the entity with the given field/value pairs and returns it. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        return save(newRecord(entity, fieldValues));
    }

    public static DynamicObject save(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** Adds a row with the given field/value pairs to the entry of the record. */
    public static DynamicObject addRow(DynamicObject record, String entry, Object... fieldValues) {
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        set(row, fieldValues);
        return row;
    }

    /** A tax org with its tax main (tctb_tax_main) whose consumption-tax card is enabled. */
    public static long taxOrg(long orgId, String name) {
        save("bos_org", "id", orgId, "name", name, "number", "ORG" + orgId);
        DynamicObject taxationSys = save("bd_taxationsys", "number", "001");
        DynamicObject taxMain = newRecord("tctb_tax_main", "orgid", orgId, "taxorg", orgId, "billstatus", "C",
                "status", "C", "enable", "1");
        addRow(taxMain, "categoryentryentity", "taxtype", "xfs", "enable", "1");
        addRow(taxMain, "taxorgentry", "entry_taxationsys", taxationSys.getLong("id"), "entry_status", "1");
        save(taxMain);
        return orgId;
    }

    public static Date date(String yyyyMMdd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void set(DynamicObject record, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
    }
}

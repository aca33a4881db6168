// Stand-in for the host platform's base data service. Base data an org may use are the records whose
// "useorg" is that org; an org's accounting currency is the "basecurrency" field of its "bos_org" record.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /** A filter admitting the entity's base data that the org may use. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        // The entity is ignored and one useorg equality is built, while the platform's filter
        // follows the entity's base data control strategy.
        return new QFilter("useorg", "=", orgId);
    }

    /** {"baseCurrencyID": currency id} of the org, or null when the org or its currency is not set. */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        DynamicObject org = orgId == null ? null : MemoryStore.load("bos_org", orgId);
        if (org == null || org.getLong("basecurrency") == 0L) {
            return null;
        }
        Map<String, Long> info = new HashMap<>();
        info.put("baseCurrencyID", org.getLong("basecurrency"));
        return info;
    }
}

// Stand-in for the host platform's base data reference check: a record is referenced when any other
// record in the store (or one of its entry rows) holds it in a field.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.MemoryStore;

public final class BaseDataRefrenceHelper {

    private BaseDataRefrenceHelper() {
    }

    /**
     * The entity argument is ignored: any record of any entity that holds the pk counts, while the
     * platform checks only the references its metadata defines for the entity.
     */
    public static boolean isRefrenced(String entity, Object pk) {
        return MemoryStore.isReferenced(pk);
    }
}

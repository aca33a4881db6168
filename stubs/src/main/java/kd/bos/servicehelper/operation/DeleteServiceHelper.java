// Stand-in for the host platform's delete service: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.MemoryStore;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the entity's records with these pks; returns how many there were. */
    public static int delete(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (MemoryStore.delete(entity, pk)) {
                count++;
            }
        }
        return count;
    }
}

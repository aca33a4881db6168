// Stand-in for the host platform's database service: new ids.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableKey, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }
}

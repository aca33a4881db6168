// Stand-in for the base tax library's DB helper: a new unique id for a table.
package kd.taxc.bdtaxr.common.util.db;

import kd.bos.id.ID;

public class DBUtils {

    public static long getLongId(String table) {
        return ID.genLongId();
    }
}

// Stand-in for the base tax library's declaration page service: ids of new declarations.
package kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare;

import kd.bos.id.ID;

public class TaxDeclarePluginService {

    /** A new declaration id, unique in the store (the stand-in does not use the argument). */
    public static Long generateSBBId(String sourceId) {
        return ID.genLongId();
    }
}

// Stand-in for the host platform's org structure: the orgs are the "bos_org" records of the store and
// each org's superior is its "parent" field (one structure, whatever the view id).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The subordinate orgs (all levels) of the given orgs, with the given orgs when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            result.addAll(subordinates(orgId, includeSelf));
        }
        return new ArrayList<>(result);
    }

    /** For each given org, its subordinate orgs (all levels), with itself when includeSelf. */
    public static Map<Long, List<Long>> getAllSubordinateOrgMap(long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, subordinates(orgId, includeSelf));
        }
        return result;
    }

    private static List<Long> subordinates(Long orgId, boolean includeSelf) {
        List<DynamicObject> orgs = MemoryStore.records("bos_org");
        List<Long> found = new ArrayList<>();
        found.add(orgId);
        for (int i = 0; i < found.size(); i++) {
            long superior = found.get(i);
            for (DynamicObject org : orgs) {
                long id = org.getLong("id");
                if (org.getLong("parent") == superior && !found.contains(id)) {
                    found.add(id);
                }
            }
        }
        return includeSelf ? found : found.subList(1, found.size());
    }
}

// Stand-in for the host platform's set of extended data entities, grouped by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    /** Stand-in: adds records under an entity key. */
    public void add(String entityKey, ExtendedDataEntity dataEntity) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(dataEntity);
    }

    /** The records of the entity key (empty when none). */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byKey.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}

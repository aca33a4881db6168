// Stand-in for the host platform's entity metadata cache: the (schemaless) type of each entity number.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.botp.runtime.TableDefine;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** The type naming the entity (a bill entity type, so it serves bills and base data alike). */
    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, BillEntityType::new);
    }

    /** The main table of the entity. */
    public static TableDefine loadMainTableDefine(String entity) {
        return TableDefine.of(entity);
    }
}

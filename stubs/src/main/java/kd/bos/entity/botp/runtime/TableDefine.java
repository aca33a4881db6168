// Stand-in for the host platform's main-table definition of an entity: a table id per table
// (entities sharing a table, per ModuleMetadata.tableOf, share it). Link rows of converted bills
// (billhead_lk_stableid) carry it, and the write-back finds the source entity again by it.
// EntityMetadataCache.loadMainTableDefine(entity) answers TableDefine.of(entity).
package kd.bos.entity.botp.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.metadata.ModuleMetadata;

public class TableDefine {

    private static final AtomicLong NEXT_ID = new AtomicLong(1000L);
    private static final Map<String, TableDefine> BY_TABLE = new ConcurrentHashMap<>();
    private static final Map<Long, TableDefine> BY_ID = new ConcurrentHashMap<>();

    private final Long tableId;
    private final String entityNumber;

    private TableDefine(Long tableId, String entityNumber) {
        this.tableId = tableId;
        this.entityNumber = entityNumber;
    }

    /** The main table of an entity. */
    public static TableDefine of(String entityNumber) {
        return BY_TABLE.computeIfAbsent(ModuleMetadata.tableOf(entityNumber), table -> {
            TableDefine define = new TableDefine(NEXT_ID.getAndIncrement(), table);
            BY_ID.put(define.tableId, define);
            return define;
        });
    }

    /** The table of a table id, or null when no entity has it. */
    public static TableDefine ofTableId(Long tableId) {
        return tableId == null ? null : BY_ID.get(tableId);
    }

    public Long getTableId() {
        return tableId;
    }

    /** The entity whose table this is. */
    public String getEntityNumber() {
        return entityNumber;
    }
}

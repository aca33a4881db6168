// Stand-in for the host platform's save service: writes objects to the in-memory store (insert, or update
// of the fields the object holds, by "id"; ids 0/null are set from ID.genLongId() on the objects given;
// update writes only records already stored).
// saveOperate runs the entity's "save" operation with its plug-ins through OperationServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves the objects; returns them (a DynamicObject[]) with their ids set. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MemoryStore.save(obj.getDataEntityType().getName(), obj);
        }
        return objs;
    }

    /** Writes the objects whose record is stored (by "id"); an object with no stored record is not written. */
    public static void update(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            String entity = obj.getDataEntityType().getName();
            if (MemoryStore.load(entity, obj.getPkValue()) != null) {
                MemoryStore.save(entity, obj);
            }
        }
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[] {obj});
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objs, option);
    }
}

// Stand-in for the host platform's DynamicObject serializer: the objects as a JSON array.
package kd.bos.servicehelper.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;

public final class DynamicObjectSerializeUtil {

    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] objs, DynamicObjectType type) {
        // The type argument is ignored in this stub, unlike the platform's serializer, which uses
        // it.
        return SerializationUtils.toJsonString(objs);
    }
}

// Stand-in for the host platform's data entity type: names the entity (or entry) a DynamicObject belongs to.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The entity number (main entity) or the entry key (entry row). */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

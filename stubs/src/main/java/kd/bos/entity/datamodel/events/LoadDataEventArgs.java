// Stand-in for the host platform's load-data event of a bill: its source is the bill's model; a
// plug-in may hand the record to show instead of the stored one.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class LoadDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private DynamicObject dataEntity;

    public LoadDataEventArgs(Object model) {
        super(model);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}

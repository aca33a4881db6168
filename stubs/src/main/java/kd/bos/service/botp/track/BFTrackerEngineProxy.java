// Stand-in for the host platform's BOTP tracker: records, for target bills, the links their
// billhead_lk rows name (source table id and bill id) as records of the entity "botp_bflink"
// (ttableid, tbillid, stableid, sbillid), written by saveTrans.
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BFTrackerEngineProxy {

    private static final String LINK_ENTRY = "billhead_lk";

    private DynamicObjectType targetType;
    private final List<DynamicObject> links = new ArrayList<>();

    public void init(DynamicObjectType targetType, BFTrackerOpType opType, Object context, OperateOption option) {
        this.targetType = targetType;
        this.links.clear();
    }

    /** Collects the links of the target bills. */
    public void execute(DynamicObject[] dataEntities) {
        Long targetTableId = TableDefine.of(targetType.getName()).getTableId();
        for (DynamicObject target : dataEntities) {
            for (DynamicObject row : target.getDynamicObjectCollection(LINK_ENTRY)) {
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject("botp_bflink");
                link.set("ttableid", targetTableId);
                link.set("tbillid", target.getPkValue());
                link.set("stableid", row.get(LINK_ENTRY + "_stableid"));
                link.set("sbillid", row.get(LINK_ENTRY + "_sbillid"));
                links.add(link);
            }
        }
    }

    public void saveBeforeTrans() {
    }

    /** Writes the collected links. */
    public void saveTrans() {
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        links.clear();
    }

    public void saveAfterTrans() {
    }
}

// Stand-in for the host platform's push operation (BOTP conversion of source bills into target bills).
// Entry point for callers of the stand-in:
//   Push.push(String sourceEntity, String targetEntity, Object[] sourcePks, OperateOption option)
//     -> OperationResult of saving the targets; getSuccessPkIds() are the pks of the new target bills.
// A list or bill runs it as the operation whose key starts with "push" (invokeOperation below): the
// target entity is the one the module's metadata names for (entity, key) (ModuleMetadata.pushTarget),
// the sources are the selected list rows, or the bill on a bill form.
// The conversion: each source bill (loaded whole) gives one target bill (new, billstatus "A", the
// source's "org" copied, then the rule's field map: ModuleMetadata.convertFields, see mapFields) with a
// link row in billhead_lk (billhead_lk_stableid = the source's TableDefine table id, billhead_lk_sbillid
// and billhead_lk_sid = the source pk); the targets, as ExtendedDataEntity under the target entity key each carrying
// "ConvertSource" = [its source bill], go to afterConvert of every convert plug-in bound to (source,
// target) (ModuleMetadata.convertPlugins); then the targets are saved through the target's "save"
// operation (OperationServiceHelper.executeOperate), which also runs the write-back (see there).
package kd.bos.form.operate.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.ModuleMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Push extends FormOperate {

    private static final String LINK_ENTRY = "billhead_lk";

    @Override
    public OperationResult invokeOperation() {
        String target = ModuleMetadata.pushTarget(getEntityId(), getOperateKey());
        if (target == null) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage("no conversion rule for " + getEntityId() + " " + getOperateKey());
            return result;
        }
        Object[] pks = getListSelectedData().getPrimaryKeyValues();
        if (pks.length == 0 && getView() != null && getView().getModel() != null) {
            pks = new Object[]{getView().getModel().getDataEntity().getPkValue()};
        }
        return push(getEntityId(), target, pks, getOption());
    }

    /** Stand-in entry point: converts the source bills into new target bills and saves them. */
    public static OperationResult push(String sourceEntity, String targetEntity, Object[] sourcePks, OperateOption option) {
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(sourceEntity);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(targetEntity);
        Long srcTableId = TableDefine.of(sourceEntity).getTableId();
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        for (Object pk : sourcePks) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, sourceEntity);
            if (source == null) {
                continue;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
            target.set("billstatus", "A");
            if (source.get("org") != null) {
                target.set("org", source.get("org"));
            }
            mapFields(source, target, ModuleMetadata.convertFields(sourceEntity, targetEntity));
            DynamicObjectCollection links = target.getDynamicObjectCollection(LINK_ENTRY);
            DynamicObject link = links.addNew();
            link.set(LINK_ENTRY + "_stableid", srcTableId);
            link.set(LINK_ENTRY + "_sbillid", source.getPkValue());
            link.set(LINK_ENTRY + "_sid", source.getPkValue());
            ExtendedDataEntity extended = new ExtendedDataEntity(target, targets.size());
            extended.setValue("ConvertSource", new ArrayList<>(Collections.singletonList(source)));
            targetSet.add(targetEntity, extended);
            targets.add(target);
        }
        List<AbstractConvertPlugIn> plugins = ModuleMetadata.instances(ModuleMetadata.convertPlugins(sourceEntity, targetEntity));
        AfterConvertEventArgs args = new AfterConvertEventArgs(targetSet);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.setContext(srcType, tgtType);
            plugin.afterConvert(args);
        }
        if (targets.isEmpty()) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage("no source bill to push");
            return result;
        }
        return OperationServiceHelper.executeOperate("save", targetEntity, targets.toArray(new DynamicObject[0]), option);
    }

    /**
     * The rule's field map: a header field takes the source's field or a 'given value'; an entry field
     * (entry.field = entry.field) is set on one new row of the target's entry per row of the source's.
     */
    static void mapFields(DynamicObject source, DynamicObject target, Map<String, String> fields) {
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String to = field.getKey();
            String from = field.getValue();
            int dot = to.indexOf('.');
            if (from.startsWith("'")) {
                target.set(to, from.substring(1, from.length() - 1));
            } else if (dot < 0) {
                target.set(to, source.get(from));
            } else {
                String entryPair = to.substring(0, dot) + "." + from.substring(0, from.indexOf('.'));
                entries.computeIfAbsent(entryPair, k -> new LinkedHashMap<>())
                        .put(to.substring(dot + 1), from.substring(from.indexOf('.') + 1));
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : entries.entrySet()) {
            String[] pair = entry.getKey().split("\\.");
            for (DynamicObject sourceRow : source.getDynamicObjectCollection(pair[1])) {
                DynamicObject row = target.getDynamicObjectCollection(pair[0]).addNew();
                entry.getValue().forEach((to, from) -> row.set(to, sourceRow.get(from)));
            }
        }
    }
}

// Stand-in for the host platform's operation service: runs an operation of an entity on records,
// in-process, as the platform's operation engine does:
//   1. the operation plug-ins bound to (entity, operation key) in the module's metadata
//      (ModuleMetadata.opPlugins) are created fresh and get the caller's option (an empty one if none);
//   2. onPreparePropertys, then onAddValidators on every plug-in, in binding order;
//   3. each validator's validate() runs over ExtendedDataEntity wrappers of the batch, with the same
//      option instance, the entity key, operation key and entity type; a fatal error fails the
//      whole batch and stops validation; records with errors are dropped; a delete also refuses the
//      bills that other bills were converted from (named by their billhead_lk rows);
//   4. option variable onlyvalidate = "true": stop here and report;
//   5. in one transaction (TX.required): beginOperationTransaction with the surviving records, the
//      operation's own write by the operation's type (the key, unless the metadata names a type:
//      ModuleMetadata.opType): save: SaveServiceHelper.save; submit/unsubmit/audit/unaudit:
//      billstatus B/A/C/A and save; statusconvert:<field>=<value>: the field set and save; delete:
//      DeleteServiceHelper.delete; any other type: plug-ins only), then the
//      write-back of the conversion rules whose target is this entity, when the operation wrote
//      (see writeBack);
//   6. the OperationResult fails when any record failed; its message holds the error messages.
// Records given by pk are loaded whole. Nothing is global: operations nest freely (a validator or
// plug-in may run other operations). An exception thrown by a plug-in rolls the transaction back
// and reaches the caller.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.IWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.metadata.ModuleMetadata;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    private static final String LINK_ENTRY = "billhead_lk";

    /** Runs the operation on the records with these pks (loaded whole). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        if (pks instanceof DynamicObject[]) {
            return executeOperate(operationKey, entityNumber, (DynamicObject[]) pks, option);
        }
        List<DynamicObject> records = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            if (record == null) {
                missing.add(entityNumber + " " + pk + ": not found");
            } else {
                records.add(record);
            }
        }
        OperationResult result = executeOperate(operationKey, entityNumber, records.toArray(new DynamicObject[0]), option);
        if (!missing.isEmpty()) {
            missing.add(0, result.getMessage());
            result.setSuccess(false);
            result.setMessage(String.join("\n", missing).trim());
        }
        return result;
    }

    /** Runs the operation on these records (the same instances reach the plug-ins). */
    public static OperationResult executeOperate(String operationKey, String entityNumber,
                                                 DynamicObject[] dataEntities, OperateOption option) {
        OperateOption opOption = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = ModuleMetadata.instances(ModuleMetadata.opPlugins(entityNumber, operationKey));
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setOption(opOption);
        }

        // The field keys that plug-ins add here are never read, while the platform loads only the
        // prepared fields into the records.
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepareArgs);
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validatorArgs);
        }

        // validation
        ExtendedDataEntity[] wrappers = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            wrappers[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        ValidateContext validateContext = new ValidateContext(EntityMetadataCache.getDataEntityType(entityNumber));
        Set<ExtendedDataEntity> failed = new LinkedHashSet<>();
        List<String> messages = new ArrayList<>();
        boolean fatal = false;
        // Only the validators that plug-ins add run here, with the link check for delete, while
        // the platform also runs the validators configured for the operation, such as required
        // fields and bill status conditions.
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setContext(entityNumber, operationKey, opOption, validateContext, wrappers.clone());
            validator.validate();
            for (AbstractValidator.ValidationMessage message : validator.getMessages()) {
                messages.add(message.getMessage());
                failed.add(message.getDataEntity());
                fatal |= message.isFatal();
            }
            if (fatal) {
                break;
            }
        }
        if (!fatal && "delete".equals(ModuleMetadata.opType(entityNumber, operationKey))) {
            for (ExtendedDataEntity wrapper : wrappers) {
                if (!failed.contains(wrapper) && hasTargetBills(wrapper.getDataEntity().getPkValue())) {
                    messages.add("已生成下游单据，不允许删除。");
                    failed.add(wrapper);
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        if (!fatal) {
            for (ExtendedDataEntity wrapper : wrappers) {
                if (!failed.contains(wrapper)) {
                    passed.add(wrapper.getDataEntity());
                }
            }
        }

        OperationResult result = new OperationResult();
        result.setSuccess(messages.isEmpty() && passed.size() == dataEntities.length);
        result.setMessage(String.join("\n", messages));
        if (passed.isEmpty() || "true".equalsIgnoreCase(opOption.getVariableValue("onlyvalidate"))) {
            return result;
        }

        DynamicObject[] records = passed.toArray(new DynamicObject[0]);
        // Of the plug-in transaction events, only beginOperationTransaction is raised; the
        // platform also calls beforeExecuteOperationTransaction, endOperationTransaction and
        // afterExecuteOperationTransaction, which never reach the plug-ins here.
        try (TXHandle tx = TX.required()) {
            try {
                BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(records);
                for (AbstractOperationServicePlugIn plugin : plugins) {
                    plugin.beginOperationTransaction(beginArgs);
                }
                if (ownWrite(operationKey, entityNumber, records)) {
                    writeBack(operationKey, entityNumber, records);
                }
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
        for (DynamicObject record : records) {
            result.getSuccessPkIds().add(record.getPkValue());
        }
        return result;
    }

    /** The platform's own delete check: a bill that another bill was converted from (link rows) stays. */
    private static boolean hasTargetBills(Object pk) {
        long id = MemoryStore.toId(pk);
        for (DynamicObject record : MemoryStore.allRecords()) {
            for (DynamicObject link : record.getDynamicObjectCollection(LINK_ENTRY)) {
                if (MemoryStore.toId(link.get(LINK_ENTRY + "_sbillid")) == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The operation's own write, by its type (ModuleMetadata.opType: the key unless the metadata
     * names one): save; submit / unsubmit / audit / unaudit set billstatus B / A / C / A and save;
     * statusconvert:<field>=<value> sets the field and saves; delete removes the records; any other
     * type writes nothing. Whether it wrote.
     */
    private static boolean ownWrite(String operationKey, String entityNumber, DynamicObject[] records) {
        String type = ModuleMetadata.opType(entityNumber, operationKey);
        String field = null;
        String value = null;
        switch (type) {
            case "save":
                break;
            case "submit":
                field = "billstatus";
                value = "B";
                break;
            case "unsubmit":
            case "unaudit":
                field = "billstatus";
                value = "A";
                break;
            case "audit":
                field = "billstatus";
                value = "C";
                break;
            case "delete":
                Object[] pks = new Object[records.length];
                for (int i = 0; i < records.length; i++) {
                    pks[i] = records[i].getPkValue();
                }
                DeleteServiceHelper.delete(entityNumber, pks);
                return true;
            default:
                if (!type.startsWith("statusconvert:") || !type.contains("=")) {
                    return false;
                }
                field = type.substring("statusconvert:".length(), type.indexOf('=')).trim();
                value = type.substring(type.indexOf('=') + 1).trim();
        }
        if (field != null) {
            for (DynamicObject record : records) {
                record.set(field, value);
            }
        }
        SaveServiceHelper.save(records);
        return true;
    }

    /**
     * Write-back: the target bills' link rows (billhead_lk: source table id and source bill id,
     * filled by Push) name their source bills; for each source entity with write-back plug-ins bound
     * to (source, this entity), the source bills are saved and the plug-ins get setContext and
     * afterSaveSourceBill. The write-back rules' own field updates are not modelled.
     */
    private static void writeBack(String operationKey, String targetEntity, DynamicObject[] targets) {
        Map<String, Set<Object>> sourcePks = new LinkedHashMap<>();
        for (DynamicObject target : targets) {
            Object links = target.get(LINK_ENTRY);
            if (!(links instanceof Collection)) {
                continue;
            }
            for (Object link : (Collection<?>) links) {
                DynamicObject row = (DynamicObject) link;
                Object tableId = row.get(LINK_ENTRY + "_stableid");
                TableDefine table = tableId == null ? null : TableDefine.ofTableId(Long.valueOf(tableId.toString()));
                Object sourcePk = row.get(LINK_ENTRY + "_sbillid");
                if (table != null && sourcePk != null) {
                    sourcePks.computeIfAbsent(table.getEntityNumber(), k -> new LinkedHashSet<>()).add(sourcePk);
                }
            }
        }
        for (Map.Entry<String, Set<Object>> entry : sourcePks.entrySet()) {
            String sourceEntity = entry.getKey();
            List<IWriteBackPlugIn> plugins = ModuleMetadata.instances(ModuleMetadata.writeBackPlugins(sourceEntity, targetEntity));
            if (plugins.isEmpty()) {
                continue;
            }
            List<DynamicObject> sources = new ArrayList<>();
            for (Object pk : entry.getValue()) {
                DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, sourceEntity);
                if (source != null) {
                    sources.add(source);
                }
            }
            DynamicObject[] saved = sources.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(saved);
            AfterSaveSourceBillEventArgs args = new AfterSaveSourceBillEventArgs(new BillEntityType(sourceEntity), saved);
            // Of the platform's write-back plug-in events, only setContext and afterSaveSourceBill
            // are called; the events raised while the rules are tracked and before the source
            // bills are saved never run here.
            for (IWriteBackPlugIn plugin : plugins) {
                plugin.setContext(new BillEntityType(targetEntity), operationKey, null);
                plugin.afterSaveSourceBill(args);
            }
        }
    }
}

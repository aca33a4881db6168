// Stand-in for the host platform's draw operation (BOTP: pick source bills into the open target bill).
// A bill runs it as the operation whose (entity, key) the module's metadata names a source for
// (ModuleMetadata.drawSource): it opens the source entity's picker list (modal, this operation as its
// close callback); when the user returns a selection (ListView.returnSelectedRows), the selected source
// bills (loaded whole) are converted into the bill on the form, as Push converts into new bills: a
// link row per source in billhead_lk, the source's "org" when the bill has none, the rule's field map
// (Push.mapFields), then afterConvert of
// the convert plug-ins bound to (source, target) with the bill as the one target, carrying
// "ConvertSource" = the selected source bills. The bill is not saved: the user saves it.
package kd.bos.form.operate.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.ModuleMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Draw extends FormOperate implements ICloseCallBack {

    private static final String LINK_ENTRY = "billhead_lk";

    private String sourceEntity;

    @Override
    public OperationResult invokeOperation() {
        sourceEntity = ModuleMetadata.drawSource(getEntityId(), getOperateKey());
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.setBillFormId(sourceEntity);
        picker.getOpenStyle().setShowType(ShowType.Modal);
        picker.setCloseCallBack(new CloseCallBack(this, getOperateKey()));
        getView().showForm(picker);
        return new OperationResult();
    }

    /** The picker closed: converts the selected source bills into the bill on the form. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        DynamicObject target = getView().getModel().getDataEntity();
        Long srcTableId = TableDefine.of(sourceEntity).getTableId();
        List<DynamicObject> sources = new ArrayList<>();
        for (ListSelectedRow row : (ListSelectedRowCollection) e.getReturnData()) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), sourceEntity);
            if (source == null) {
                continue;
            }
            if (target.get("org") == null && source.get("org") != null) {
                target.set("org", source.get("org"));
            }
            Push.mapFields(source, target, ModuleMetadata.convertFields(sourceEntity, getEntityId()));
            DynamicObject link = target.getDynamicObjectCollection(LINK_ENTRY).addNew();
            link.set(LINK_ENTRY + "_stableid", srcTableId);
            link.set(LINK_ENTRY + "_sbillid", source.getPkValue());
            link.set(LINK_ENTRY + "_sid", source.getPkValue());
            sources.add(source);
        }
        if (sources.isEmpty()) {
            return;
        }
        ExtendedDataEntity extended = new ExtendedDataEntity(target, 0);
        extended.setValue("ConvertSource", sources);
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        targetSet.add(getEntityId(), extended);
        AfterConvertEventArgs args = new AfterConvertEventArgs(targetSet);
        List<AbstractConvertPlugIn> plugins = ModuleMetadata.instances(ModuleMetadata.convertPlugins(sourceEntity, getEntityId()));
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.setContext(EntityMetadataCache.getDataEntityType(sourceEntity), EntityMetadataCache.getDataEntityType(getEntityId()));
            plugin.afterConvert(args);
        }
        getView().updateView(LINK_ENTRY);
    }
}

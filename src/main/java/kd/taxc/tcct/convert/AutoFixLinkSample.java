/*
 * Links an already built target bill to its source bills. It first fills the target's billhead_lk
 * rows with one link per source bill, then runs the tracker engine's save sequence on the target.
 * Only the first source bill's entity type is read, so all sources are taken to share it, and an
 * empty list fails there.
 */
package kd.taxc.tcct.convert;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.service.botp.track.BFTrackerEngineProxy;
import kd.bos.service.botp.track.BFTrackerOpType;

public class AutoFixLinkSample {
    /**
     * 自动创建下推关联数据
     * @param materiels 原始单据集合
     * @param summaryObject 目标单据
     */
    public void fixRowLink(List<DynamicObject> materiels, DynamicObject summaryObject) {
        // 目标单相关信息
        String targetentitynumber = summaryObject.getDataEntityType().getName();
        TableDefine targetDefine = EntityMetadataCache.loadMainTableDefine(targetentitynumber);

        // 原始单
        String srcentitynumber = materiels.get(0).getDataEntityType().getName();
        TableDefine srcDefine = EntityMetadataCache.loadMainTableDefine(srcentitynumber);

        // Link rows are filled first, so they are already on the target when the tracker executes
        // on it.
        createLinkRows(targetDefine,summaryObject,srcDefine,materiels);
        createBotpRows(targetDefine,summaryObject,srcDefine,materiels);

    }
    private void createBotpRows(TableDefine targetDefine, DynamicObject summaryObject , TableDefine srcDefine , List<DynamicObject> materiels){
        // 按保存操作生成BOTP关联记录
        BFTrackerEngineProxy proxy = new BFTrackerEngineProxy();
        // Set up for a Save operation on the target's type; the three save phases are then called
        // in order: before, during and after the transaction.
        proxy.init(summaryObject.getDataEntityType(), BFTrackerOpType.Save, null, OperateOption.create());
        proxy.execute(new DynamicObject[]{summaryObject});
        proxy.saveBeforeTrans();
        proxy.saveTrans();
        proxy.saveAfterTrans();
    }

    private void createTCRows(TableDefine targetDefine, DynamicObject summaryObject , TableDefine srcDefine , List<DynamicObject> materiels){
    }

    private void createLinkRows(TableDefine targetDefine , DynamicObject summaryObject , TableDefine srcDefine , List<DynamicObject> materiels){
        //原始单据表ID
        Long src_tableId = srcDefine.getTableId();
        String lkEntryKey = "billhead_lk" ;

        DynamicObjectCollection linkRows = summaryObject.getDynamicObjectCollection(lkEntryKey);
        // A target that already has link rows is left untouched, so calling this twice on the same
        // target adds no duplicate links.
        if (!linkRows.isEmpty()) {
            return;
        }
        linkRows.clear();
        for (DynamicObject dy : materiels) {
            // Each source bill becomes one header-level link row built from the link collection's
            // own row type.
            DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
            // 源单据表ID
            linkRow.set(lkEntryKey+"_stableid", src_tableId);
            // 源单据ID 为 原始单据的ID
            linkRow.set(lkEntryKey+"_sbillid", dy.getPkValue());
            // 源行ID 同样取原始单据的ID
            linkRow.set(lkEntryKey+"_sid", dy.getPkValue());
            linkRows.add(linkRow);
        }

    }
}

/*
 * Hooks into the BOTP write-back on source bills and saves liquor price approval source bills a
 * second time after write-back has saved them. Only afterSaveSourceBill has behaviour. Every other
 * hook is empty and the three getters return null. setContext discards its arguments, so the
 * plugin keeps no state between calls.
 */
package kd.taxc.tcct.convert.liquo;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.plugin.IWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 反写源单保存后，对酒类价格核定单重新执行保存操作
 */
public class PricingResultWriteBackPlugIn implements IWriteBackPlugIn {
    /**
     * Only saves of the liquor price approval source bill are handled. Each saved source bill is
     * saved again by id, so its own save operation runs after write-back changed it; a failed re-save
     * fails the write-back. Other source types pass through untouched.
     */
    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        // The sub-main entity type tells which kind of source bill this write-back batch saved.
        // Its name is matched exactly, so any other entity name skips the re-save.
        BillEntityType srcSubMainType = e.getSrcSubMainType();
        String entityTypeName = srcSubMainType.getName();
        if ("tcct_liquorpriceapproval".equals(entityTypeName)) {
            DynamicObject[] srcDataEntities = e.getSrcDataEntities();
            // One id is collected per saved source entity, in array order, and read as a long from
            // the id field.
            List<Long> ids = Arrays.stream(srcDataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
            // The save runs as a separate operation on the persisted bills with default options.
            // This means the entity's own save operation logic sees the values that write-back
            // just changed.
            OperationResult result = OperationServiceHelper.executeOperate("save", "tcct_liquorpriceapproval", ids.toArray(new Long[0]), OperateOption.create());
            if (!result.isSuccess()) {
                // The exception carries the operation's message back to the caller, so write-back
                // does not complete normally.
                throw new KDBizException(result.getMessage());
            }
        }
    }

    /**
     * Returns null, as getOpType and getCurrLinkSetItem do. setContext below discards what it is
     * passed, so there is nothing to return.
     */
    @Override
    public BillEntityType getTargetSubMainType() {
        return null;
    }

    @Override
    public String getOpType() {
        return null;
    }

    @Override
    public LinkSetItemElement getCurrLinkSetItem() {
        return null;
    }

    /**
     * This hook and all the hooks after it are empty, so nothing is changed at those stages.
     */
    @Override
    public void preparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {

    }

    @Override
    public void setContext(BillEntityType billEntityType, String s, LinkSetItemElement linkSetItemElement) {

    }

    @Override
    public void beforeTrack(BeforeTrackEventArgs beforeTrackEventArgs) {

    }

    @Override
    public void beforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs beforeCreateArticulationRowEventArgs) {

    }

    @Override
    public void beforeExecWriteBackRule(BeforeExecWriteBackRuleEventArgs beforeExecWriteBackRuleEventArgs) {

    }

    @Override
    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs afterCalcWriteValueEventArgs) {

    }

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs beforeReadSourceBillEventArgs) {

    }

    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs afterCommitAmountEventArgs) {

    }

    @Override
    public void beforeExcessCheck(BeforeExcessCheckEventArgs beforeExcessCheckEventArgs) {

    }

    @Override
    public void afterExcessCheck(AfterExcessCheckEventArgs afterExcessCheckEventArgs) {

    }
}

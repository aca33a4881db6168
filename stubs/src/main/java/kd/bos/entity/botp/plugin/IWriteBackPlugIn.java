// Stand-in for the host platform's write-back plug-in: bound to a conversion rule (source, target);
// the operation engine calls setContext and afterSaveSourceBill after it has saved the source bills
// that a target bill's operation links to. The other hooks belong to write-back rules, which the
// stand-in does not model; they are never fired.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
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

public interface IWriteBackPlugIn {

    BillEntityType getTargetSubMainType();

    String getOpType();

    LinkSetItemElement getCurrLinkSetItem();

    void preparePropertys(PreparePropertysEventArgs e);

    /** Target entity type, operation key and link item of the write-back. */
    void setContext(BillEntityType targetSubMainType, String opType, LinkSetItemElement linkSetItem);

    void beforeTrack(BeforeTrackEventArgs e);

    void beforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs e);

    void beforeExecWriteBackRule(BeforeExecWriteBackRuleEventArgs e);

    void afterCalcWriteValue(AfterCalcWriteValueEventArgs e);

    void beforeReadSourceBill(BeforeReadSourceBillEventArgs e);

    void afterCommitAmount(AfterCommitAmountEventArgs e);

    void beforeExcessCheck(BeforeExcessCheckEventArgs e);

    void afterExcessCheck(AfterExcessCheckEventArgs e);

    void afterSaveSourceBill(AfterSaveSourceBillEventArgs e);
}

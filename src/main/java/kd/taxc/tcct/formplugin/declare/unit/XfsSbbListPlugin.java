/*
 * Reloads the declaration list control billlistap after a new operation finishes.
 */
package kd.taxc.tcct.formplugin.declare.unit;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Description: 消费税附加申报报表列表插件
 */
public class XfsSbbListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The base handling runs first, before the list refresh.
        super.afterDoOperation(afterDoOperationEventArgs);
        // 新增操作完成后刷新列表
        if (afterDoOperationEventArgs.getOperateKey().equals("new")) {
            BillList control = this.getControl("billlistap");
            control.refresh();
        }
    }
}

// Stand-in for the host platform's operation plug-in base: the operation engine
// (OperationServiceHelper) creates one per (entity, operation) binding, gives it the caller's option
// and fires the events below in order; every event is a no-op here.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    /** Stand-in: called by the operation engine before the first event. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The option the caller passed (the same instance the validators get). */
    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}

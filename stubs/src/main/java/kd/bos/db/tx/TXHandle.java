// Stand-in for the host platform's transaction handle: close() ends the transaction; after
// markRollback() closing undoes the store writes made inside it.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    /** Undo actions of this transaction's writes; null for a handle that joined an outer transaction. */
    final List<Runnable> undo;
    /** The transaction this handle joined (TX.required inside a transaction), or null. */
    final TXHandle joined;
    private boolean rollback;

    TXHandle(TXHandle joined) {
        this.joined = joined;
        this.undo = joined == null ? new ArrayList<>() : null;
    }

    public void markRollback() {
        if (joined != null) {
            joined.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        TX.end(this);
        if (rollback) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
        }
    }
}

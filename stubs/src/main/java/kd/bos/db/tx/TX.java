// Stand-in for the host platform's transactions over the in-memory store (per thread): required()
// joins the current transaction or starts one, requiresNew() always starts one. Writes done inside are
// undone when the handle is closed after markRollback().
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        TXHandle current = OPEN.get().peek();
        return begin(new TXHandle(current == null ? null : owner(current)));
    }

    public static TXHandle required(String name) {
        return required();
    }

    public static TXHandle requiresNew() {
        return begin(new TXHandle(null));
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** Stand-in: records how to undo a store write in the current transaction, if any. */
    public static void logWrite(Runnable undo) {
        TXHandle current = OPEN.get().peek();
        if (current != null) {
            owner(current).undo.add(undo);
        }
    }

    static void end(TXHandle handle) {
        OPEN.get().remove(handle);
    }

    private static TXHandle begin(TXHandle handle) {
        OPEN.get().push(handle);
        return handle;
    }

    private static TXHandle owner(TXHandle handle) {
        return handle.joined == null ? handle : handle.joined;
    }
}

// Stand-in for the base tax library's thread pool. The in-memory store is shared by everything in the
// JVM, so the stand-in runs each job at once in the calling thread; the returned futures are already
// done (a job's exception comes out of Future.get as an ExecutionException, as from a pool).
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class ThreadPoolsService {

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /** Runs the task (an engine task) and gives its result. */
    public <R> Future<R> submitFutrue(Callable<R> task) {
        FutureTask<R> future = new FutureTask<>(task);
        future.run();
        return future;
    }

    /** One future per element of the task's value, each giving executor(element). */
    public List<Future<Object>> submitReturnFuture(Task task) {
        List<Future<Object>> futures = new ArrayList<>();
        for (Object element : task.getValue()) {
            futures.add(submitFutrue(() -> task.executor(element)));
        }
        return futures;
    }
}

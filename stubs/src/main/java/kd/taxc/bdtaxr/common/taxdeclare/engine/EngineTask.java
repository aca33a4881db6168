// Stand-in for the base tax library's engine task: an engine run on the thread pool for a
// request context and an engine model. The pool runs it as a Callable; call() runs execute().
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;

public abstract class EngineTask<M extends EngineModel, R> implements Callable<R> {

    private RequestContext ctx;
    private M engineModel;

    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }

    public M getEngineModel() {
        return engineModel;
    }

    public void setEngineModel(M engineModel) {
        this.engineModel = engineModel;
    }

    /** The engine's work; its result is what the pool's future gives. */
    protected abstract R execute() throws Exception;

    @Override
    public R call() throws Exception {
        return execute();
    }
}

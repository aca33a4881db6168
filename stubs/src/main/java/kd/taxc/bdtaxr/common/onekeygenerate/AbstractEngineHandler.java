// Stand-in for the base tax library's one-key-generate handler (an app registers one, naming
// the engines that generate its data) and for the host that drives it. The host finds an app's
// handler in the module's metadata (onekeygenerate.<app id>, see ModuleMetadata).
//
// Host entry points for the caller of the stand-in (tests, example):
//   AbstractEngineHandler.load(String appId)      -> the app's handler, created as the host does
//        (an error when the metadata names none)
//   AbstractEngineHandler.engines(String appId)   -> the engines the host would run: the
//        handler's getEngineList() when its getStatus() is "1" (enabled), else an empty list
//   AbstractEngineHandler.run(String appId, Map<String,Object> params) -> runs each of those
//        engines with the params, in order, and returns how many ran
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.ModuleMetadata;

public abstract class AbstractEngineHandler {

    public static final String ENABLED = "1";

    /** The engines this handler registers. */
    public abstract List<IEngine> getEngineList();

    /** "1" when the handler takes part in one-key generation. */
    protected String getStatus() {
        return ENABLED;
    }

    public static AbstractEngineHandler load(String appId) {
        String handlerClass = ModuleMetadata.oneKeyGenerateHandler(appId);
        if (handlerClass == null) {
            throw new IllegalStateException("no onekeygenerate." + appId + " in the metadata");
        }
        List<AbstractEngineHandler> handlers = ModuleMetadata.instances(Collections.singletonList(handlerClass));
        return handlers.get(0);
    }

    public static List<IEngine> engines(String appId) {
        AbstractEngineHandler handler = load(appId);
        if (!ENABLED.equals(handler.getStatus()) || handler.getEngineList() == null) {
            return new ArrayList<>();
        }
        return handler.getEngineList();
    }

    public static int run(String appId, Map<String, Object> params) {
        List<IEngine> engines = engines(appId);
        for (IEngine engine : engines) {
            engine.execute(params);
        }
        return engines.size();
    }
}

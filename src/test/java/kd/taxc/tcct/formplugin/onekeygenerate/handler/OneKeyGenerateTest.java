/*
 * Checks that the one-key-generate host, given the app key tcct, loads TcctOKGHandler. Because
 * that handler registers no engine, running it for an org does nothing.
 */
package kd.taxc.tcct.formplugin.onekeygenerate.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.taxc.bdtaxr.common.onekeygenerate.AbstractEngineHandler;

/** H2: the module's one-key-generate handler, as the one-key-generate host loads and runs it. */
class OneKeyGenerateTest {

    static final String APP = "tcct";

    @Test
    void theHostLoadsTheEnabledHandlerAndRunsItsEmptyEngineList() {
        AbstractEngineHandler handler = AbstractEngineHandler.load(APP);
        assertTrue(handler instanceof TcctOKGHandler);
        // enabled (status "1"): the host takes the handler's own list, which registers no engine
        assertSame(handler.getEngineList(), AbstractEngineHandler.engines(APP));
        assertTrue(AbstractEngineHandler.engines(APP).isEmpty());
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", 100L);
        // With an empty engine list, a run for org 100 returns 0.
        assertEquals(0, AbstractEngineHandler.run(APP, params));
    }
}

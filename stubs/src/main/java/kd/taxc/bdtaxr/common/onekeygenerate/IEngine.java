// Stand-in for the base tax library's one-key-generate engine: one generation step that a
// handler registers.
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.Map;

public interface IEngine {

    /** Runs the step for the parameters of the one-key generation (org, period...). */
    void execute(Map<String, Object> params);
}

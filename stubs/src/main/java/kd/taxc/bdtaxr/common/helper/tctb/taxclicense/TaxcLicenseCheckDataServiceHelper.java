// Stand-in for the base tax library's licence service. It never grants a licence: every org is answered
// "not licensed" (a successful answer whose data is TRUE = no licence, with the message), whatever the
// org, app, setting or date.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {

    private static final String NO_LICENCE = "当前组织无“%s”应用许可，请联系管理员。";

    /** Data TRUE: the org has no licence for the app. */
    public static TaxResult<Boolean> check(Long orgId, String appId) {
        return new TaxResult<>(true, Boolean.TRUE, String.format(NO_LICENCE, appId));
    }

    /** Per org TRUE: no licence. */
    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> noLicence = new HashMap<>();
        for (Long orgId : orgIds) {
            noLicence.put(orgId, Boolean.TRUE);
        }
        return new TaxResult<>(true, noLicence, String.format(NO_LICENCE, appId));
    }
}

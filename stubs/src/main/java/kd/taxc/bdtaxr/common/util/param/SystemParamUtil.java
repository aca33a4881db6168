// Stand-in for the base tax library's app-parameter helper: reads the host's app parameters; the app
// "tcct" is the host app id "0WN4LZ29HLGY", so both ways reach one setting.
package kd.taxc.bdtaxr.common.util.param;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParamUtil {

    public static Object getAppParameter(String appId, String key, Long orgId) {
        AppParam param = new AppParam();
        param.setAppId("tcct".equals(appId) ? "0WN4LZ29HLGY" : appId);
        param.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(param, key);
    }

    /** True only when the parameter is Boolean TRUE. */
    public static boolean getZeroDeclareParameter(String appId, String key, long orgId) {
        return Boolean.TRUE.equals(getAppParameter(appId, key, orgId));
    }
}

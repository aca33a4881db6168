// Stand-in for the host platform's application parameters. They are records of the stand-in entity
// "bos_app_parameter" in the store: one per app and org, fields "appid" (text), "org" (org id) and one
// field per parameter (e.g. "zerodeclare" = Boolean.TRUE). Tests seed them like any other record.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public final class SystemParamServiceHelper {

    public static final String ENTITY = "bos_app_parameter";

    private SystemParamServiceHelper() {
    }

    /** All parameters of the app and org (empty when none are set). */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        // Every call reads the store afresh, so a record seeded or changed during a test is seen
        // at once; the platform serves app parameters from its cache instead.
        Map<String, Object> values = new HashMap<>();
        DynamicObject record = find(param.getAppId(), param.getOrgId());
        if (record != null) {
            for (String key : record.keys()) {
                if (!"id".equals(key) && !"appid".equals(key) && !"org".equals(key)) {
                    values.put(key, record.get(key));
                }
            }
        }
        return values;
    }

    /** One parameter of the app and org, or null. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return loadAppParameterFromCache(param).get(key);
    }

    /** One parameter of the app (or parameter form) and org, or null. */
    public static Object getAppParameter(String appId, Long orgId, String key) {
        DynamicObject record = find(appId, orgId);
        return record == null ? null : record.get(key);
    }

    private static DynamicObject find(String appId, Long orgId) {
        QFilter filter = new QFilter("appid", "=", appId).and("org", "=", orgId);
        return QueryEngine.records(ENTITY, filter.toArray()).stream().findFirst().orElse(null);
    }
}

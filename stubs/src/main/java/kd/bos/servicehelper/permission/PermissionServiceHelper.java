// Stand-in for the host platform's permission service. Granted permissions are records of the stand-in
// entity "perm_userpermission" in the store: fields "user" (user id), "app" (app id), "entity" (entity
// number) and "permitem" (permission item id). A user has a permission only when such a record exists.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public final class PermissionServiceHelper {

    public static final String ENTITY = "perm_userpermission";

    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entity, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entity)
                .and("permitem", "=", permItemId);
        return !QueryEngine.records(ENTITY, filter.toArray()).isEmpty();
    }
}

// Stand-in for the base tax library's permission helpers: the orgs the current user holds a
// permission item for, as the platform's HasPermOrgResult.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;

public class PermissionUtils {

    /** The view permission item on the view's app and entity (its form when it has no entity). */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        String entity = StringUtils.defaultIfBlank(view.getEntityId(), view.getFormShowParameter().getFormId());
        return getAllPermOrgs(view.getFormShowParameter().getAppId(), entity, OrgUtils.VIEW_PERM_ITEM);
    }

    /** The orgs of the permission data service, as a list (never "all orgs"). */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entityId, String permItemId) {
        TaxResult<List<Long>> result = PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                appId, entityId, permItemId);
        List<Long> orgs = result != null && result.isSuccess() && result.getData() != null ? result.getData()
                : new ArrayList<>();
        return new HasPermOrgResult(false, orgs);
    }
}

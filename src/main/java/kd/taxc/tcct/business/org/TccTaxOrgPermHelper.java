/*
 * Asks the permission service for the organisation ids on which the current request user holds the
 * given permission item for an app and entity. It returns a new empty ArrayList when the call
 * fails or yields no data.
 */
package kd.taxc.tcct.business.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;

public class TccTaxOrgPermHelper {
    public static List<Long> getAllPermOrgs(String appId, String entityId, String permItemId) {
        TaxResult<List<Long>> allPermOrgs = PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId, permItemId);
        return allPermOrgs.isSuccess() && !ObjectUtils.isEmpty(allPermOrgs.getData())
                ? allPermOrgs.getData()
                : new ArrayList<>();
    }
}

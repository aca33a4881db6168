/*
 * Reads and checks tcct_accessconfig records by id, and works out which tax organizations the
 * view's user may use. The organization lookups delegate to TcctTaxOrgCommonHelper and copy its
 * result into a fresh list, so callers get a non-null list even when the helper finds nothing.
 */
package kd.taxc.tcct.business.setting.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tcct.business.org.TcctTaxOrgCommonHelper;

public class TcctRuleConfigService {
    public static final String TCCT_ACCESS_CONFIG = "tcct_accessconfig";

    public static DynamicObject queryAccessConfigById(Long id) {
        return QueryServiceHelper.queryOne(TCCT_ACCESS_CONFIG, "number,name,org,ysxfp,taxpoint,zsfs,rulepurpose,ruletype,group,issystem", new QFilter[]{new QFilter("id", "=", id)});
    }

    public static Boolean exists(Long id) {
        return QueryServiceHelper.exists(TCCT_ACCESS_CONFIG, id);
    }

    public static DynamicObject[] getSelectRowsDetail(Object[] selectedRows) {
        // Loads full entities for the given primary keys using the access-config entity type.
        return BusinessDataServiceHelper.load(selectedRows, EntityMetadataCache.getDataEntityType(TCCT_ACCESS_CONFIG));
    }

    public static List<Long> queryTaxcOrgIdWithPerm(IFormView view) {
        List<Long> allTaxOrgs = TcctTaxOrgCommonHelper.queryTaxcOrgIdWithPerm(view);
        List<Long> orgList = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(allTaxOrgs)) {
            orgList.addAll(allTaxOrgs);
        }
        return orgList;
    }

    public static Long queryOneTaxcOrgIdByIsTaxpayerWithPerm(IFormView view, Long defaultOrgId) {
        List<Long> allTaxOrgs = queryTaxcOrgIdWithPerm(view);
        List<Long> orgList = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(allTaxOrgs)) {
            orgList.addAll(allTaxOrgs);
        }

        // Returns -1 as a marker when the user has no permitted organization, so callers must
        // check for it before using the id.
        if (ObjectUtils.isEmpty(orgList)) {
            return -1L;
        }

        // The default org wins only if it is permitted; otherwise the first permitted org is
        // returned. For example, with permitted [5, 9], a default of 9 gives 9 and a default of 7
        // gives 5.
        if (orgList.contains(defaultOrgId)) {
            return defaultOrgId;
        }

        return orgList.get(0);
    }

}

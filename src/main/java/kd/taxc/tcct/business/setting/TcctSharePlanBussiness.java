/*
 * Forwards share-plan queries and loads to TcctSharePlanService; every multi-row load asks for the
 * same fixed list of header and entry fields. It also picks the org that a new share plan is
 * created under.
 */
package kd.taxc.tcct.business.setting;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tcct.business.org.TcctTaxOrgCommonHelper;
import kd.taxc.tcct.business.setting.service.TcctSharePlanService;

public class TcctSharePlanBussiness {
    public static DynamicObject queryTcctSharePlanById(Long id) {
        return TcctSharePlanService.queryTcctSharePlanById(id);
    }
    public static DynamicObject loadTcctSharePlanById(Long id) {
        return TcctSharePlanService.loadTcctSharePlanById(id);
    }

    public static DynamicObject[] loadTcctSharePlanByCreateOrgId(Long createorgId) {
        return TcctSharePlanService.loadTcctSharePlanByCreateOrgId(createorgId,"id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,ruleentity,orgentity,ruleentity.seq,ruleentity.rule,orgentity.seq,orgentity.org,createorg,autoshar,createorg.name");
    }

    public static DynamicObject[] loadTcctSharePlanByCreateOrgId(List<Long> createorgIds) {
        return TcctSharePlanService.loadTcctSharePlanByCreateOrgId(createorgIds,"id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,ruleentity,orgentity,ruleentity.seq,ruleentity.rule,orgentity.seq,orgentity.org,createorg,autoshar,createorg.name");
    }

    public static DynamicObject[] loadTcctSharePlanByIds(List<Long> ids) {
        return TcctSharePlanService.loadTcctSharePlanByIds(ids,"id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,ruleentity,orgentity,ruleentity.seq,ruleentity.rule,orgentity.seq,orgentity.org,createorg,autoshar,createorg.name");
    }
    /**
     * Returns -1 when the user has no permitted taxation orgs, the current login org when it is
     * among them, and otherwise the first permitted org. Example: permitted [3, 8] with login org
     * 5 gives 3.
     */
    public static Long getCreateOrgId(IFormView view) {
        long orgId = RequestContext.get().getOrgId();
        List<Long> orgIdList = TcctTaxOrgCommonHelper.queryTaxcOrgIdWithPerm(view);
        if (ObjectUtils.isEmpty(orgIdList)) {
            return -1L;
        }
        if (!orgIdList.contains(orgId)) {
            return orgIdList.get(0);
        }
        return orgId;
    }
}

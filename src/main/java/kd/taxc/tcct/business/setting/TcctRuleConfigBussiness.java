/*
 * Builds the display parameters for opening consumption-tax rule forms: editing, adding, copying
 * and the preset-rule download lists. It also resolves which organization a new rule is created
 * under and gathers the private and shared rules that apply to a set of organizations. Form ids
 * come from the group-id lookup in RULE_TYPE_MAP, so every opener depends on a rule's group being
 * one of the mapped ids. Rule gathering first collects shared rule ids from share plans, then adds
 * private rule ids per rule type, loads them all and filters them in memory.
 */
package kd.taxc.tcct.business.setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;
import kd.taxc.tcct.business.org.TccTaxOrgPermHelper;
import kd.taxc.tcct.business.org.TcctTaxOrgCommonHelper;
import kd.taxc.tcct.business.setting.service.TcctRuleConfigService;
import kd.taxc.tcct.common.enums.TcctRuleTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class TcctRuleConfigBussiness {
    /**
     * Root group ids passed as the "parent" custom parameter to both download lists; the first id
     * has no entry in RULE_TYPE_MAP.
     */
    public static List<Long> XFS_RULE_ROOT_ID = new ArrayList<>(12);
    /**
     * Maps a rule group id, as a decimal string, to the form id that edits rules of that group.
     */
    public static Map<String,String> RULE_TYPE_MAP = new HashMap<>();
    static {
        XFS_RULE_ROOT_ID.add(2210365282545909760L);
        XFS_RULE_ROOT_ID.add(2210365951034081280L);
        XFS_RULE_ROOT_ID.add(2210366289833181184L);

        RULE_TYPE_MAP.put("2210365951034081280","tcct_sbxrule");
        RULE_TYPE_MAP.put("2210366289833181184","tcct_wgkcrule");
    }

    public static String getFormIdByGroupId(String groupId) {
        // Returns null for any group id not in RULE_TYPE_MAP, including the first root id, and
        // that null is then set as the form id by the callers.
        return RULE_TYPE_MAP.get(groupId);
    }

    /**
     * 拼装打开表单参数
     *
     * @param pkid 需要修改的表单主键ID
     * @return 拼装后的打开表单参数
     */
    public static BillShowParameter gethyperLinkClickShowParameter(Long pkid,String entityNum) {
        BillShowParameter showParameter = new BillShowParameter();
        DynamicObject ruleObject = TcctRuleConfigService.queryAccessConfigById(pkid);
        // A missing rule yields a bare parameter with no form id rather than null, unlike
        // getCopyDataShowParameter.
        if (ObjectUtils.isEmpty(ruleObject)) {
            return showParameter;
        }
        String groupId = ruleObject.getString("group");
        String formId = getFormIdByGroupId(groupId);
        showParameter.setFormId(formId);
        showParameter.setPkId(pkid);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("groupId",groupId);
        //有修改权限则以编辑状态打开，否则以查看状态打开
        Boolean modifyPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "tcct", entityNum, "4715a0df000000ac");
        // The result of the permission check picks the open status, so the same link opens in EDIT
        // or VIEW depending on the current user.
        showParameter.setStatus(modifyPermission ? OperationStatus.EDIT :OperationStatus.VIEW);
        return showParameter;
    }

    /**
     * 打开复合条件新模型
     */
    public static BillShowParameter getNewDataShowParameter(String groupId, List<Long> selectedMainOrgIds,
                                                            String operateKey) {
        // The value is returned through a BillShowParameter return type, so the form is shown as a
        // base-data form while callers see a bill parameter.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        String formId = getFormIdByGroupId(groupId);
        baseShowParameter.setCustomParam("groupId",groupId);
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.getShowParameter().getCustomParams().put("ruletype", operateKey);

        // The resolved org may be -1 when nothing is selected, or 0 when no taxation main org is
        // found; it is still passed as "orgid".
        Long createOrgId = getCreateOrgId(selectedMainOrgIds);
        baseShowParameter.getShowParameter().getCustomParams().put("orgid", createOrgId);
        return baseShowParameter;
    }

    /**
     * 查询复合条件，并拼接打开表单参数
     * @param id 需要复制的复合条件ID
     * @return 拼装后的打开表单参数
     */
    public static BillShowParameter getCopyDataShowParameter(Long id) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        DynamicObject ruleObject = TcctRuleConfigService.queryAccessConfigById(id);
        if (ObjectUtils.isEmpty(ruleObject)) {
            // Returns null when the source rule is missing, so callers must check for null before
            // showing the form.
            return null;
        }
        String formId = getFormIdByGroupId(ruleObject.getString("group"));
        long orgid = ruleObject.getLong("org");
        //是否为税务组织，如果是则带入税务组织信息
        if(TcctTaxOrgCommonHelper.isTaxcMainByOrgId(orgid)){
            baseShowParameter.getShowParameter().getCustomParams().put("orgid", orgid);
        }
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.getShowParameter().getCustomParams().put("iscopy", Boolean.TRUE);
        baseShowParameter.getShowParameter().getCustomParams().put("isCopyRelateEntity", Boolean.FALSE);
        baseShowParameter.getShowParameter().getCustomParams().put("CopyEmptyRow", Boolean.FALSE);
        baseShowParameter.getShowParameter().getCustomParams().put("ruletype", ruleObject.getString("ruletype"));
        baseShowParameter.setCustomParam("groupId", ruleObject.getString("group"));
        // The source id is set as the pk together with ADDNEW and "iscopy", so the form opens as a
        // new record copied from that rule, not as an edit of it.
        baseShowParameter.setPkId(id);
        return baseShowParameter;
    }

    /**
     * 查询公共复合条件，并拼接打开表单参数
     */
    public static ListShowParameter getBatchdownloadShowParameter() {
        List<Long> allPermOrgs = TccTaxOrgPermHelper.getAllPermOrgs("tpo","tpo_rule", "47150e89000000ac");
        RequestContext requestContext = RequestContext.get();
        Long orgId = requestContext.getOrgId();
        // The current login org must be among the orgs permitted for the tpo_rule permission item,
        // or the download list is refused with a business exception.
        if(!allPermOrgs.contains(orgId)){
            throw new KDBizException(ResManager.loadKDString("无“预制取数规则”的“查询”权限，请联系管理员。", "TcctRuleConfigBussiness_0", "taxc-tcct", new Object[0]));
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.setBillFormId("tpo_rule");
        showParameter.setCustomParam("operateSource", "downloadFromBusiness");
        showParameter.setCustomParam("operateType", "batchdownloadrule");
        showParameter.setCustomParam("org", orgId);
        showParameter.setCustomParam("parent", XFS_RULE_ROOT_ID);
        return showParameter;
    }
    /**
     * 查询公共复合条件，并拼接打开表单参数
     */
    public static ListShowParameter getquickDownloadShowParameter(Long orgId,String ruletype) {
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        // The org is valid only if the lookup succeeds and returns a record, so both a failed call
        // and an empty result block the download.
        boolean validOrg = result.isSuccess() && result.getData() != null;
        if (!validOrg) {
            throw new KDBizException(ResManager.loadKDString("当前税务组织信息未审核或使用状态为不可用，无法执行当前操作。", "TcctRuleConfigBussiness_1", "taxc-tcct", new Object[0]));
        }
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tpo_rule", true);
        listShowParameter.setCustomParam("org",orgId);
        listShowParameter.setCustomParam("ruleType",ruletype);
        listShowParameter.setCustomParam("parent", XFS_RULE_ROOT_ID);
        return listShowParameter;
    }


    public static String downloadRule(List<Long> ruleList, Long org,String ruleType) {
        // Delegates to the remote preset-rule service with the fixed "xfs" marker as the last
        // argument.
        TaxResult<String> downloadResult = ServiceInvokeUtils.invokeTaxcTpoService(Map.class, "PresetRuleService", "downloadRule", new Object[]{ruleList, org, ruleType, "xfs"});
        // A null result, a failed call or empty data all return "", so callers cannot tell a
        // failure from an empty download message.
        if (ObjectUtils.isEmpty(downloadResult)) {
            return "";
        }
        if (downloadResult.isSuccess() && ObjectUtils.isNotEmpty(downloadResult.getData())) {
            return downloadResult.getData();
        }
        return "";
    }

    /**
     * @param selectedMainOrgIds 选中的主组织列表
     * @return 创建组织ID
     */
    public static Long getCreateOrgId(List<Long> selectedMainOrgIds) {
        // -1 is returned for a null or empty selection.
        Long orgId = -1L;
        if (ObjectUtils.isEmpty(selectedMainOrgIds)) {
            return orgId;
        }
        //有多个组织取当前登录组织，如果当前登陆组织不是主组织，重新获取主组织。如果只有一个组织，则直接取该组织。
        orgId = selectedMainOrgIds.get(0);
        // With one selected org that org is used; with two or more the current login org is used
        // instead, even if it is not in the selection.
        if (selectedMainOrgIds.size() != 1) {
            orgId = RequestContext.get().getOrgId();
        }
        // Example: selection [5] where 5 is not a taxation main org drops to this branch and
        // starts from 0.
        if (!TcctTaxOrgCommonHelper.isTaxcMainByOrgId(orgId)) {
            //如果不是主组织，则取主组织，只取一个。
            orgId = 0L;
            TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40");
            if (ObjectUtils.isNotEmpty(result) && result.isSuccess() && ObjectUtils.isNotEmpty(result.getData())) {
                TaxResult<List<DynamicObject>> orgList = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(result.getData());
                if (ObjectUtils.isNotEmpty(orgList) && orgList.isSuccess() && ObjectUtils.isNotEmpty(orgList.getData())) {
                    // Takes the first taxation main record among the user's permitted orgs; if
                    // none is found, 0 is returned.
                    orgId = orgList.getData().get(0).getLong("taxorg.id");
                }
            }
        }
        return orgId;
    }

    /**
     * 查询私有规则和共享规则
     *
     * @param orgidList 当前税务组织
     * @return Map<TcctRuleTypeEnum, List < DynamicObject>> key=规则类型，value=规则
     */
    public static Map<TcctRuleTypeEnum, List<DynamicObject>> getSharingAndOrgRules(List<Long> orgidList, String draftpurpose, TcctRuleTypeEnum type) {
        // 查询公共规则
        List<QFilter> sbxPlanQfilters = new ArrayList<>(2);
        QFilter sbxSharingorg = new QFilter("orgentity.org", "in", orgidList);
        sbxPlanQfilters.add(sbxSharingorg);
        // Share plans whose org entries include any requested org supply the shared rule ids, one
        // row per rule entry.
        DynamicObjectCollection sbxShareplan = QueryServiceHelper.query("tcct_shareplan", "ruleentity.rule as ruleid, ruleentity.rule.group as groupid",
                sbxPlanQfilters.toArray(new QFilter[]{}));
        Map<String, List<Long>> rulePublicIdMap = new HashMap<>();
        for (DynamicObject sharingRule : sbxShareplan) {
            String groupId = sharingRule.getString("groupid");
            TcctRuleTypeEnum ruleTypeEnum = TcctRuleTypeEnum.valueOfGroupId(groupId);
            // Shared ids are bucketed by the type name derived from each rule's group, which is
            // the key queryRulesByType reads.
            List<Long> ids = rulePublicIdMap.computeIfAbsent(ruleTypeEnum.getName(), k -> new ArrayList<>());
            ids.add(sharingRule.getLong("ruleid"));
        }
        // 条件
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("org", "in", orgidList));
        // Only private, enabled rules of the requested orgs are queried directly; shared rules
        // come only from the share plans above.
        filterList.add(new QFilter("ruletype", "=", "private"));
        filterList.add(new QFilter("enable", "=", Boolean.TRUE));

        Map<TcctRuleTypeEnum, List<DynamicObject>> result = new HashMap<>();
        // ALL runs SALE and then WGKC, and each call also appends to the ALL entry, so ALL ends
        // with the SALE rules followed by the WGKC rules. Any other type leaves the map empty.
        if (TcctRuleTypeEnum.ALL == type) {
            queryRulesByType(TcctRuleTypeEnum.SALE, rulePublicIdMap, filterList, result, draftpurpose, false);
            queryRulesByType(TcctRuleTypeEnum.WGKC, rulePublicIdMap, filterList, result, draftpurpose, false);
        } else if (TcctRuleTypeEnum.SALE == type) {
            queryRulesByType(TcctRuleTypeEnum.SALE, rulePublicIdMap, filterList, result, draftpurpose, false);
        } else if (TcctRuleTypeEnum.WGKC == type) {
            queryRulesByType(TcctRuleTypeEnum.WGKC, rulePublicIdMap, filterList, result, draftpurpose, false);
        }
        return result;
    }


    /**
     * 按类型查询规则
     *
     * @param ruleType      规则类型
     * @param rulePublicIdMap 共享规则
     * @param filterList    过滤条件
     * @param result        结果集
     */
    private static void queryRulesByType(TcctRuleTypeEnum ruleType, Map<String, List<Long>> rulePublicIdMap, List<QFilter> filterList,
                                         Map<TcctRuleTypeEnum, List<DynamicObject>> result, String draftpurpose, boolean includingDisable) {
        // The fallback list is used when the type has no shared ids; otherwise addAll below
        // appends private ids to the list stored in rulePublicIdMap itself.
        List<Long> ids = rulePublicIdMap.getOrDefault(ruleType.getName(), new ArrayList<>());
        List<QFilter> finalFilters = new ArrayList<>(8);
        // The group filter keeps the private query to this type, and the shared filters from the
        // caller are appended after it.
        finalFilters.add(new QFilter("group", "=", Long.parseLong(ruleType.getGroupid())));
        finalFilters.addAll(filterList);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ruleType.getEntry(), "id", finalFilters.toArray(new QFilter[]{}));
        List<Long> privateids = dynamicObjects.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        ids.addAll(privateids);
        List<DynamicObject> rules = new ArrayList<>();
        // The rules are loaded in full from the combined shared and private ids so that later
        // filters can read org, rulepurpose, enable and ysxfp.
        DynamicObject[] rulearray = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(ruleType.getEntry()));
        CollectionUtils.addAll(rules, rulearray);
        if (!StringUtils.isBlank(draftpurpose)) {
            // With a non-blank draft purpose, a rule is kept only if its org's enable field is "1"
            // and its rulepurpose string contains the purpose as a substring.
            rules.removeIf(rule -> !("1".equals(rule.getDynamicObject("org").getString("enable"))
                    && rule.getString("rulepurpose").contains(draftpurpose)));
        }
        if (!includingDisable) {
            // The only callers pass false, so disabled rules are always dropped, including shared
            // rules that the query did not filter by enable.
            rules.removeIf(rule -> !rule.getBoolean("enable"));
        }
        //过滤掉未设置 ysxfp 的规则
        rules.removeIf(rule-> rule.get("ysxfp") == null);
        result.put(ruleType, new ArrayList<>(rules));

        // The ALL bucket accumulates across calls, so each call adds its rules to what earlier
        // calls put there.
        List<DynamicObject> objects = result.computeIfAbsent(TcctRuleTypeEnum.ALL, r -> new ArrayList<>());
        objects.addAll(new ArrayList<>(rules));
    }

}

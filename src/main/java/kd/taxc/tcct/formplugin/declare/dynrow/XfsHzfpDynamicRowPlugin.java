/*
 * Builds the branch rows of a summary allocation table from the allocation policy saved against
 * the period's draft declaration. query finds the draft, then the policy bill for that draft and
 * org, and loads the bill's org entries. It looks up the tax numbers of all entry orgs in one
 * batch and emits a row with number, name and allocation ratio for each entry whose declaration
 * value is "3".
 */
package kd.taxc.tcct.formplugin.declare.dynrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 汇总分配表分支机构动态行
 */
public class XfsHzfpDynamicRowPlugin extends AbstractDynamicListBasePlugin {


    private static Log logger = LogFactory.getLog(XfsHzfpDynamicRowPlugin.class);

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> rowList = new ArrayList<>(8);
        String orgId = bussinessParamsVo.getOrgId();
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        //申报表类型
        String templatetype = (String) bussinessParamsVo.getExtendParams().get("templateType");
        // The summary template "xfsjfj_sbb_hz" reads the summary draft type; every other value,
        // null included, reads "draft_unit_xfs".
        String draftSbbType = "draft_unit_xfs"; //草稿申报表类型
        if ("xfsjfj_sbb_hz".equals(templatetype)) {
            draftSbbType = "draft_unit_xfs_hz"; //草稿汇总申报表类型
        }
        //查找草稿数据
        DynamicObject dynamicObject = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSD001.getDeclareMainTable(),
                Long.parseLong(orgId), draftSbbType, DateUtils.format(startDate), DateUtils.format(endDate), null);
        if (dynamicObject != null) {
            Long draftid = dynamicObject.getLong("id");
            // 从汇总分配政策表中查询
            QFilter filter = new QFilter("draftid", "=", draftid)
                    .and("org", "=", Long.parseLong(orgId));
            // queryOne fetches only the id; the full bill is loaded next so that its org entries
            // are available.
            DynamicObject policyBill = QueryServiceHelper.queryOne("tcct_unit_draft_policy", "id", filter.toArray());
            if (policyBill != null) {
                long policyid = policyBill.getLong("id");
                DynamicObject policy = BusinessDataServiceHelper.loadSingle(policyid, "tcct_unit_draft_policy");
                DynamicObjectCollection orgentryentity = policy.getDynamicObjectCollection("orgentryentity");
                // The ids of all entries, branch or not, go into the single lookup below.
                List<Long> ids = orgentryentity.stream().map(a -> a.getLong("orgid.id")).collect(Collectors.toList());
                //查批量纳税人识别号
                TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdsAndTaxationsysId(ids, TaxationsysMappingEnum.CHN.getId());
                // Each org id maps to the entry_unifiedsocialcode of its first entry, or "" when
                // it has no entries. A failed lookup gives an empty map, so every row gets "".
                // Collectors.toMap throws if two records share an org id.
                Map<String, String> shMap = taxResult.isSuccess() ? taxResult.getData().stream().collect(Collectors.toMap(a -> a.getString("org.id"), b -> b.getDynamicObjectCollection("entryentity").size() == 0 ? "" : b.getDynamicObjectCollection("entryentity").get(0).getString("entry_unifiedsocialcode"))) : new HashMap<>(0);

                for (DynamicObject hzRow : orgentryentity) {
                    //分支机构
                    if ("3".equals(hzRow.getString("declaration"))) {
                        Map<String, Object> row = new HashMap<>(8);
                        row.put("fzjgnsrsbh#fzjgnsrsbh", shMap.getOrDefault(hzRow.getString("orgid.id"), ""));
                        row.put("fzjgnsrsbh#fzjgnsrmc", hzRow.getString("orgid.name"));
                        BigDecimal fpbl = hzRow.getBigDecimal("fpbl");
                        // A missing ratio is written as "0"; other ratios use toPlainString, so
                        // 1E+1 becomes "10" rather than scientific notation.
                        row.put("fzjgnsrsbh#hznsqyxfsfpb_fpbl", fpbl == null ? "0" : fpbl.toPlainString());
                        rowList.add(row);
                    }
                }
            }
        }
        // Empty when no draft or no policy bill exists.
        return rowList;
    }


}

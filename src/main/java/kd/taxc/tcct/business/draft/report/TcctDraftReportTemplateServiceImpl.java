/*
 * Adjusts the consumption tax draft template before it is shown. loadTemplateSheetByCurrentData
 * reads a serialized policy bill from the distributed cache and works out which tax orgs it
 * covers. It hides the sales detail sheet and the purchased inventory sheet when no rule of the
 * matching type exists for those orgs. parseTemplateByCurrentData reads each dynamic row's
 * calculation type from showData and collects the cell keys to lock. It then locks those cells in
 * both dynamic-row templates, and turns some sales cells into fixed "--" text.
 */
package kd.taxc.tcct.business.draft.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.DeclareReportTemplateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.helper.DistributeCacheHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.tcct.business.setting.TcctRuleConfigBussiness;
import kd.taxc.tcct.common.enums.TcctRuleTypeEnum;

/**
 * 消费税底稿报表模板服务
 */
public class TcctDraftReportTemplateServiceImpl implements DeclareReportTemplateService {

    /**
     * These are cell key prefixes for the two dynamic rows. A full key is the prefix, a 1-based
     * row index, "#", and the field name, as in "xfsdgxsmx_dt#3#xfsdgxsmx_xse".
     */
    public static final String XFSDGXSMX_DT = "xfsdgxsmx_dt#";
    public static final String XFSDGWGKC_DT = "xfsdgwgkc_dt#";

    @Override
    public SheetCollectionVo loadTemplateSheetByCurrentData(DeclareRequestModel requestModel,
                                                            Map<String, String> currentMap,
                                                            SheetCollectionVo sheetCollectionVo) {
        //根据方案选择页签是否显示处理报表页签
        List<SheetVo> sheetVos = sheetCollectionVo.getSheetVos();
        // An empty or null sheet list is returned unchanged.
        if (!CollectionUtils.isEmpty(sheetVos)) {
            Long orgId = requestModel.getOrgId();
            String taxPayerType = requestModel.getBusinessMap().get("taxPayerType");
            String draftpurpose = requestModel.getBusinessMap().get("draftpurpose");
            // For example, org 100, period bounds A and B, purpose nssb and payer type X give the
            // key "100_A_B_nssb_X". The cache entry is found only when it was stored under
            // "tcctdraftpolicyConfirm" plus exactly this key.
            String cacheKey = String.format("%s_%s_%s_%s_%s", orgId.toString(), requestModel.getSkssqq(),
                    requestModel.getSkssqz(), draftpurpose, taxPayerType);

            // When no policy is cached, every sheet keeps its current visibility.
            String policyConfirm = DistributeCacheHelper.get("tcctdraftpolicyConfirm" + cacheKey);
            if (EmptyCheckUtils.isNotEmpty(policyConfirm)) {
                // The cached value is a Base64 string that deserializes to the policy bill.
                DynamicObject policyBill = (DynamicObject) SerializationUtils.deSerializeFromBase64(policyConfirm);
                String declaretype = policyBill.getString("declaretype");
                List<Long> taxOrgList = new ArrayList<>(16);
                // Declare type "2" covers every org in the bill's orgentryentity. Any other value
                // covers only the request org.
                if ("2".equals(declaretype)) {
                    DynamicObjectCollection orgentryentity = policyBill.getDynamicObjectCollection("orgentryentity");
                    taxOrgList = orgentryentity.stream().map(orgEntry -> orgEntry.getLong("orgid.id")).collect(Collectors.toList());
                } else {
                    taxOrgList.add(orgId);
                }
                boolean xsmxFlag = true;
                // Rules are looked up for all covered orgs and for the draft purpose. The SALE
                // list decides whether the sales detail sheet is shown.
                Map<TcctRuleTypeEnum, List<DynamicObject>> saleRules = TcctRuleConfigBussiness.getSharingAndOrgRules(taxOrgList, draftpurpose, TcctRuleTypeEnum.SALE);

                // The rules count as absent when the map is empty, has no SALE key, or holds an
                // empty list.
                if (saleRules.isEmpty() ||
                        saleRules.get(TcctRuleTypeEnum.SALE) == null ||
                        saleRules.get(TcctRuleTypeEnum.SALE).isEmpty()) {
                    xsmxFlag = false;
                }
                boolean wgkcFlag = true;

                // The same rule test is done for WGKC, which controls the purchased inventory
                // sheet.
                Map<TcctRuleTypeEnum, List<DynamicObject>> wgkcRules = TcctRuleConfigBussiness.getSharingAndOrgRules(taxOrgList, draftpurpose, TcctRuleTypeEnum.WGKC);
                if (wgkcRules.isEmpty() ||
                        wgkcRules.get(TcctRuleTypeEnum.WGKC) == null ||
                        wgkcRules.get(TcctRuleTypeEnum.WGKC).isEmpty()) {
                    wgkcFlag = false;
                }
                // Sheets are only ever hidden here and never made visible, so visibility set
                // earlier is kept.
                for (SheetVo sheetVo : sheetVos) {
                    //销售明细
                    if ("XFSDG_XSMX".equals(sheetVo.getNumber()) && !xsmxFlag) {
                        sheetVo.setVisiable(Boolean.FALSE);
                    }
                    //外购库存明细
                    if ("XFSDG_WGKCMX".equals(sheetVo.getNumber()) && !wgkcFlag) {
                        sheetVo.setVisiable(Boolean.FALSE);
                    }
                }
            }
        }
        return sheetCollectionVo;
    }

    @Override
    public TemplateVo parseTemplateByCurrentData(TemplateVo template, DeclareRequestModel requestModel,
                                                 DeclareResponseModel responseModel,
                                                 Map<String, EntityField> typeMap,
                                                 Map<String, String> showData) {
        //返回动态行配置
        List<DynamicRowModel> dynRowList = responseModel.getDynRowList();
        Set<String> lockKeys = new HashSet<>(16);
        //需要显示为“--”并锁定的单元格
        Set<String> specialValueKeys = new HashSet<>(16);
        for (DynamicRowModel dynamicRowModel : dynRowList) {
            List<Map<String, String>> rowList = dynamicRowModel.getRowList();
            // Rows without data are skipped, so no keys are collected for them.
            if (kd.taxc.bdtaxr.common.util.EmptyCheckUtils.isEmpty(rowList)) {
                continue;
            }
            //销售明细
            if (XFSDGXSMX_DT.concat("1").equals(dynamicRowModel.getDynRowNo())) {
                //根据计算类型 锁列
                for (int i = 1; i < rowList.size() + 1; i++) {
                    // Row indexes run from 1 to the row count, to match the cell key format. A
                    // missing calculation type defaults to "0", which locks nothing. For example,
                    // row 3 with type "2" locks the xse, blsl and cjjsynse cells of row 3 and
                    // marks xse for "--".
                    String calcType = showData.getOrDefault(XFSDGXSMX_DT + i + "#xfsdgxsmx_jslx", "0");
                    if ("2".equals(calcType)) {
                        lockKeys.add(XFSDGXSMX_DT + i + "#xfsdgxsmx_xse");
                        lockKeys.add(XFSDGXSMX_DT + i + "#xfsdgxsmx_blsl");
                        lockKeys.add(XFSDGXSMX_DT + i + "#xfsdgxsmx_cjjsynse");
                        specialValueKeys.add(XFSDGXSMX_DT + i + "#xfsdgxsmx_xse");
                    } else if ("3".equals(calcType)) {
                        // Type "3" locks the other group of columns. Its "--" cell is fdxssl
                        // instead of xse.
                        lockKeys.add(XFSDGXSMX_DT + i + "#xfsdgxsmx_desl");
                        lockKeys.add(XFSDGXSMX_DT + i + "#xfsdgxsmx_fdxssl");
                        lockKeys.add(XFSDGXSMX_DT + i + "#xfsdgxsmx_cljsynse");
                        specialValueKeys.add(XFSDGXSMX_DT + i + "#xfsdgxsmx_fdxssl");
                    }
                }
            } else if (XFSDGWGKC_DT.concat("1").equals(dynamicRowModel.getDynRowNo())) {
                //根据计算类型 锁列
                for (int i = 1; i < rowList.size() + 1; i++) {
                    // Inventory rows are locked by calculation type in the same way, but they
                    // never get "--" special values.
                    String calcType = showData.getOrDefault(XFSDGWGKC_DT + i + "#xfsdgwgkc_jslx", "0");
                    if ("2".equals(calcType)) {
                        lockKeys.add(XFSDGWGKC_DT + i + "#xfsdgwgkc_cjjs1qckcwgysxfpmj");
                        lockKeys.add(XFSDGWGKC_DT + i + "#xfsdgwgkc_cjjs2bqgjysxfpmj");
                        lockKeys.add(XFSDGWGKC_DT + i + "#xfsdgwgkc_cjjs3bqlyzykcwgysxfpmj");
                        lockKeys.add(XFSDGWGKC_DT + i + "#xfsdgwgkc_cjjs4bqlybzykcwgysxfpmj");
                    } else if ("3".equals(calcType)) {
                        lockKeys.add(XFSDGWGKC_DT + i + "#xfsdgwgkc_cljs8qckcwgysxfpsl");
                        lockKeys.add(XFSDGWGKC_DT + i + "#xfsdgwgkc_cljs9bqwgysxfpsl");
                        lockKeys.add(XFSDGWGKC_DT + i + "#xfsdgwgkc_cljs10bqlyzykcwgysxfpsl");
                        lockKeys.add(XFSDGWGKC_DT + i + "#xfsdgwgkc_cljs11bqlybzykcwgysxfpsl");
                    }
                }
            }
        }
        // One lockKeys set serves both templates. This works because the two prefixes differ, so a
        // key only ever matches cells in its own dynamic row.
        List<List<Cell>> rows = template.getDynamicRow().get(XFSDGXSMX_DT + "1");
        setLock(lockKeys, rows);
        //特殊值处理
        setSpecialValue(specialValueKeys, rows);

        rows = template.getDynamicRow().get(XFSDGWGKC_DT + "1");
        setLock(lockKeys, rows);
        return template;
    }

    /**
     * 锁定 lockKeys 中的单元格
     */
    private static void setLock(Set<String> lockKeys, List<List<Cell>> rows) {
        // A missing dynamic row is skipped. Cells with no key or no style are left unlocked.
        if (rows != null) {
            for (List<Cell> row : rows) {
                for (Cell cell : row) {
                    if (cell.getCellKey() != null && lockKeys.contains(cell.getCellKey()) && cell.getStyle() != null) {
                        cell.getStyle().setLocked(true);
                    }
                }
            }
        }
    }

    /**
     * 特殊值的处理 显示为“--”并锁定，清除公式与实体绑定
     */
    private void setSpecialValue(Set<String> specialValueKeys, List<List<Cell>> rows) {
        if (rows != null) {
            for (List<Cell> row : rows) {
                for (Cell cell : row) {
                    if (cell.getCellKey() != null && specialValueKeys.contains(cell.getCellKey()) && cell.getStyle() != null) {
                        // A cell reaches this point only if it already has a style. The cell shows
                        // "--" and is locked. If it has a formula, its cell type is set to "1".
                        // Clearing entityId removes its binding to an entity field.
                        cell.setText("--");
                        if (cell.getStyle() == null) {
                            cell.setStyle(new Style());

                        }
                        cell.getStyle().setLocked(true);
                        cell.getStyle().sethAlign(1);
                        if (cell.getFormulaVo() != null) {
                            cell.getFormulaVo().setCellType("1");
                        }
                        cell.setEntityId(null);
                    }
                }
            }
        }
    }
}

/*
 * Builds the row data for a dynamic list of deduction figures: one map per row, with keys of the
 * form field#bqzykcsejsb_ysxfpmc. When the zero-declare flag is "1", it makes rate-only rows from
 * the org's configured rule items. Otherwise it reads the draft return's dynamic rows, groups them
 * by item and calculation type, and folds each group into a price-based row (jslx "3"), a
 * quantity-based row (jslx "2"), or both. groupByYsxfpmc strips draft keys down to bare field
 * names, and queryPrePeriodDynamicRow supplies the prior period's rows so opening values can be
 * carried from closing ones. putCjData and putClData accumulate a group's rows into result maps
 * that query then appends.
 */
package kd.taxc.tcct.formplugin.declare.dynrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcct.business.setting.TcctRuleConfigBussiness;
import kd.taxc.tcct.common.enums.TcctRuleTypeEnum;

/**
 * Hooks into the dynamic-list template through query, the only overridden method here; everything
 * else is a private helper of it.
 */
public class XfsBqzykcjsDynamicRowPlugin extends AbstractDynamicListBasePlugin {
    private static Log logger = LogFactory.getLog(XfsBqzykcjsDynamicRowPlugin.class);
    /**
     * Row-group number of the draft table read by query; only the first group with this number and
     * a non-empty row list is used.
     */
    private String dynamicRowNo = "xfsdgwgkc_dt#1";

    /**
     * Returns an empty list when there is no draft, the draft query fails, or the draft has no row
     * group matching dynamicRowNo. orgId must be a numeric string, because it is passed to
     * Long.parseLong.
     */
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> maps = new ArrayList<>(8);
        // Read as an Object and compared with the string "1", so any other value, including null
        // or a non-string 1, takes the draft path.
        Object zerodeclare = bussinessParamsVo.getExtendParams().get("zerodeclare");
        logger.info("zerodeclare:{}",zerodeclare);
        String orgId = bussinessParamsVo.getOrgId();
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        // 0报的情况
        Map<String, String> zspmMap = CommonDynamicRowPluginUtil.queryMappingZspm();
        // zspmMap is loaded for both paths and keyed item + "_" + code, where "3" is the
        // price-based code and "2" the quantity-based one, the same codes putCjData and putClData
        // write into jslx. A "1" flag returns rule-derived rows without reading any draft.
        if("1".equals(zerodeclare)){
            TcctRuleTypeEnum typeEnum = TcctRuleTypeEnum.getByEntry("tcct_wgkcrule");
            // Fetches rules of the type tied to "tcct_wgkcrule" for this org id under "nssb";
            // orgId must parse as a long.
            Map<TcctRuleTypeEnum, List<DynamicObject>> rules =  TcctRuleConfigBussiness.getSharingAndOrgRules(Collections.singletonList(Long.parseLong(orgId)),"nssb",typeEnum);
            // One id per rule, read from the ysxfp reference; duplicates are kept, so an item
            // configured twice yields its rows twice.
            List<Long> taxItemIds = rules.get(typeEnum).stream().map(r->r.getLong("ysxfp.id")).collect(Collectors.toList());
            Map<Long, DynamicObject> taxitemMap = CommonDynamicRowPluginUtil.queryTaxItemMap(taxItemIds);
            for(Long taxitem:taxItemIds){
                DynamicObject itemDyn = taxitemMap.get(taxitem);
                String zspm = null;
                // An item with both mappings produces two rows, price-based first; an item with
                // neither mapping produces none.
                if(zspmMap.containsKey(taxitem+"_"+ 3)){
                    zspm = zspmMap.get(taxitem+"_"+ 3);
                    addRecord(maps, itemDyn, zspm, true);
                }
                if(zspmMap.containsKey(taxitem+"_"+ 2)){
                    zspm = zspmMap.get(taxitem+"_"+ 2);
                    addRecord(maps, itemDyn, zspm, false);
                }
            }
            return maps;
        }



        // 草稿状态下的
        String templatetype = (String)bussinessParamsVo.getExtendParams().get("templateType");
        // The draft type defaults to the single-unit kind and switches only for the exact template
        // type "xfsjfj_sbb_hz".
        String draftSbbType = "draft_unit_xfs";
        if("xfsjfj_sbb_hz".equals(templatetype)){
            draftSbbType = "draft_unit_xfs_hz";
        }
        // 获取草稿申报表
        DynamicObject dynamicObject = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSD001.getDeclareMainTable(), Long.parseLong(orgId), draftSbbType, DateUtils.format(startDate), DateUtils.format(endDate),null);
        logger.info("draftresult:{}",dynamicObject==null?"0":dynamicObject.getString("id"));
        if(dynamicObject!=null){
            Long sbbid = dynamicObject.getLong("id");
            // The draft's id selects its declaration data, whose dynamic-row groups are scanned
            // below.
            TaxResult taxResult = DeclareDataServiceHelper.queryDeclareData(MultiTableEnum.TSD001.getModelId(),sbbid);
            logger.info("taxResult:{}", JsonUtil.toJson(taxResult));
            if(taxResult.isSuccess() && taxResult.getData() != null){
                DeclareResponseModel declareResponseModel =(DeclareResponseModel)taxResult.getData();
                List<DynamicRowModel> dynRowList = declareResponseModel.getDynRowList();
                for(DynamicRowModel dynamicRowModel:dynRowList){
                    // Rows are processed only when the group number matches dynamicRowNo and the
                    // row list is non-empty; every other group is skipped.
                    if(dynamicRowNo.equals(dynamicRowModel.getDynRowNo()) && dynamicRowModel.getRowList()!=null && dynamicRowModel.getRowList().size()>0){
                        List<Map<String, String>> rowList = dynamicRowModel.getRowList();
                        // 查询上期数据
                        HashMap<String, List<Map<String, String>>> preDynamicRows = queryPrePeriodDynamicRow(Long.parseLong(orgId), templatetype, startDate,endDate);
                        // 按照税目和计算类型分组
                        HashMap<String, List<Map<String, String>>> groupedByYsxfpmc = groupByYsxfpmc(rowList);
                        // 遍历分组
                        for(Map.Entry<String,List<Map<String,String>>> entry :groupedByYsxfpmc.entrySet()){
                            // Group keys are item + "_" + jslx, so the text before the first
                            // underscore is the item; for example, key "A_1" gives "A".
                            String ysxfpmc = entry.getKey().split("_")[0];
                            List<Map<String, String>> list = entry.getValue();
                            // 拆分生成多条
                            HashMap<String, Object> resultMapCj;
                            HashMap<String, Object> resultMapCl;
                            // Both maps are fresh for each group, so the put helpers sum only rows
                            // of one item and one calculation type.
                            resultMapCj = new HashMap<>(8);
                            resultMapCl = new HashMap<>(8);
                            // A missing mapping falls back to "0". That "0" then becomes both the
                            // row's item value and the key for the prior-period lookup.
                            String clzspm = zspmMap.getOrDefault(ysxfpmc + "_" + 2, "0");
                            String cjzspm = zspmMap.getOrDefault(ysxfpmc + "_" + 3, "0");
                            for(Map<String, String> rowMap:list){
                                // Every row in the group shares this value, because jslx is part
                                // of the group key. A group therefore fills both maps (code "1"),
                                // only the first map (code "2") or only the second map (code "3");
                                // any other code leaves both maps empty and adds nothing.
                                String jslx = rowMap.get("xfsdgwgkc_jslx");
                                if("1".equals(jslx)){
                                    // 创建从价的一条数据
                                    putCjData(cjzspm, resultMapCj, rowMap, preDynamicRows);
                                    // 创建从量的一条数据
                                    putClData(clzspm, resultMapCl, rowMap, preDynamicRows);
                                }else if("2".equals(jslx)){
                                    // 填写从量的数据
                                    putClData(clzspm, resultMapCj, rowMap, preDynamicRows);
                                }else if("3".equals(jslx)){
                                    // 填写从价的数据
                                    putCjData(cjzspm, resultMapCl, rowMap, preDynamicRows);
                                }
                            }
                            // Within a group the first map is appended before the second. Groups
                            // follow HashMap iteration order, so the row order across items is not
                            // fixed.
                            if(resultMapCj.size()>0){
                                maps.add(resultMapCj);
                            }
                            if(resultMapCl.size()>0){
                                maps.add(resultMapCl);
                            }
                        }
                        // 只处理第一个匹配的动态行
                        break;
                    }
                }
            }
        }
        logger.info("maps:{}",maps.size());
        return maps;
    }

    /**
     * Builds one zero-declare row holding only the item value and its rate. Price-based rows get
     * the proportional rate converted with scale 4; quantity-based rows get the quota rate with
     * scale 2 and no percent conversion, plus its unit. No amounts are set.
     */
    private void addRecord(List<Map<String, Object>> maps, DynamicObject itemDyn, String zspm, boolean isCj) {
        HashMap<String, Object> resultMap;
        resultMap = new HashMap<>(8);
        resultMap.put("bqzykcsejsb_ysxfpmc#bqzykcsejsb_ysxfpmc", zspm);
        if(isCj){
            BigDecimal blsl = CommonDynamicRowPluginUtil.convertRateToBigdecimal(itemDyn.getString("proportionaltaxrate"),4);
            resultMap.put("bqzykcsejsb_cjjs_sysl#bqzykcsejsb_ysxfpmc", blsl);
        }else{
            BigDecimal desl = CommonDynamicRowPluginUtil.convertRateToBigdecimalNoPercent(itemDyn.getString("quotataxrate"),2);
            resultMap.put("bqzykcsejsb_cljs_sysl#bqzykcsejsb_ysxfpmc", desl);
            resultMap.put("bqzykcsejsb_jldw#bqzykcsejsb_ysxfpmc", itemDyn.getString("quotaunit"));
        }
        maps.add(resultMap);
    }

    /**
     * Merges one draft row into a quantity-based result map. It is called once per row of a group
     * on the same map, so the rate and unit keep the first usable value while quantity and tax
     * fields accumulate.
     */
    private void putClData(String zspm, HashMap<String, Object> resultMap, Map<String, String> draftRowMap, HashMap<String, List<Map<String, String>>> preDynamicRows) {
        // 取出上期的数据
        List<Map<String,String>> sameZspmList = preDynamicRows.getOrDefault(zspm,new ArrayList<>());
        resultMap.put("bqzykcsejsb_ysxfpmc#bqzykcsejsb_ysxfpmc",zspm);
        resultMap.put("bqzykcsejsb_jslx#bqzykcsejsb_ysxfpmc","2");
        // 取草稿
        // bqzykcsejsb_cljs_sysl-> xfsdgwgkc_cljs13sysl
        Object bqzykcsejsb_cljs_sysl =resultMap.getOrDefault("bqzykcsejsb_cljs_sysl#bqzykcsejsb_ysxfpmc","0");
        String xfsdgwgkc_cljs13sysl = draftRowMap.get("xfsdgwgkc_cljs13sysl");
        // "0" doubles as the not-yet-set marker: the draft rate is copied only while the map holds
        // "0" or nothing, and once set it is not replaced by later rows. A draft value of "0" is
        // never copied.
        if("0".equals(bqzykcsejsb_cljs_sysl) && !"0".equals(xfsdgwgkc_cljs13sysl)){
            resultMap.put("bqzykcsejsb_cljs_sysl#bqzykcsejsb_ysxfpmc",xfsdgwgkc_cljs13sysl);
        }
        //  bqzykcsejsb_jldw  xfsdgwgkc_cljs14jldw  bqzykcsejsb_jldw#bqzykcsejsb_ysxfpmc
        String bqzykcsejsb_jldw = (String) resultMap.getOrDefault("bqzykcsejsb_jldw#bqzykcsejsb_ysxfpmc", "");
        String xfsdgwgkc_cljs14jldw = draftRowMap.get("xfsdgwgkc_cljs14jldw");
        // Same first-wins rule for the unit, using emptiness instead of "0" as the unset test.
        if(StringUtil.isEmpty(bqzykcsejsb_jldw) && StringUtil.isNotEmpty(xfsdgwgkc_cljs14jldw)){
            resultMap.put("bqzykcsejsb_jldw#bqzykcsejsb_ysxfpmc",xfsdgwgkc_cljs14jldw);
        }
        // The opening quantity is the first prior-period row's closing quantity, rewritten with
        // the same value for each row; new BigDecimal requires that value to be a numeric string,
        // otherwise it throws.
        if(sameZspmList.size()>0){
            // bqzykcsejsb_qckcwgysxfpsl -> bqzykcsejsb_qmkcwgysxfpsl
            resultMap.put("bqzykcsejsb_qckcwgysxfpsl#bqzykcsejsb_ysxfpmc",new BigDecimal(sameZspmList.get(0).get("bqzykcsejsb_qmkcwgysxfpsl")));
        }
        // bqzykcsejsb_bqwgysxfpsl -> bqzykcsejsb_bqwgysxfpsl+ xfsdgwgkc_cljs9bqwgysxfpsl
        Object bqzykcsejsb_bqwgysxfpsl = resultMap.getOrDefault("bqzykcsejsb_bqwgysxfpsl#bqzykcsejsb_ysxfpmc","0");
        String xfsdgwgkc_cljs9bqwgysxfpsl = draftRowMap.get("xfsdgwgkc_cljs9bqwgysxfpsl");
        // Running total over the group's rows: with draft values 5 and 3, this field ends at 8.
        BigDecimal bqzykcsejsb_bqwgysxfpslAdd = BigDecimalUtil.addObject(bqzykcsejsb_bqwgysxfpsl,xfsdgwgkc_cljs9bqwgysxfpsl);
        resultMap.put("bqzykcsejsb_bqwgysxfpsl#bqzykcsejsb_ysxfpmc",bqzykcsejsb_bqwgysxfpslAdd);
        // bqzykcsejsb_qmkcwgysxfpsl -> bqzykcsejsb_qmkcwgysxfpsl + xfsdgwgkc_cljs12891011qmkcwgysxfpsl
        Object bqzykcsejsb_qmkcwgysxfpsl = resultMap.getOrDefault("bqzykcsejsb_qmkcwgysxfpsl#bqzykcsejsb_ysxfpmc","0");
        String xfsdgwgkc_cljs12891011qmkcwgysxfpsl = draftRowMap.get("xfsdgwgkc_cljs12891011qmkcwgysxfpsl");
        BigDecimal bqzykcsejsb_qmkcwgysxfpslAdd = BigDecimalUtil.addObject(bqzykcsejsb_qmkcwgysxfpsl,xfsdgwgkc_cljs12891011qmkcwgysxfpsl);
        resultMap.put("bqzykcsejsb_qmkcwgysxfpsl#bqzykcsejsb_ysxfpmc",bqzykcsejsb_qmkcwgysxfpslAdd);
        // bqzykcsejsb_bqlybzykcwgysxfpsl-> bqzykcsejsb_bqlybzykcwgysxfpsl + xfsdgwgkc_cljs11bqlybzykcwgysxfpsl
        Object bqzykcsejsb_bqlybzykcwgysxfpsl = resultMap.getOrDefault("bqzykcsejsb_bqlybzykcwgysxfpsl#bqzykcsejsb_ysxfpmc","0");
        String xfsdgwgkc_cljs11bqlybzykcwgysxfpsl = draftRowMap.get("xfsdgwgkc_cljs11bqlybzykcwgysxfpsl");
        BigDecimal bqzykcsejsb_bqlybzykcwgysxfpslAdd = BigDecimalUtil.addObject(bqzykcsejsb_bqlybzykcwgysxfpsl,xfsdgwgkc_cljs11bqlybzykcwgysxfpsl);
        resultMap.put("bqzykcsejsb_bqlybzykcwgysxfpsl#bqzykcsejsb_ysxfpmc",bqzykcsejsb_bqlybzykcwgysxfpslAdd);
        // bqzykcsejsb_cljs_bqzykcwgysxfpynsk -> bqzykcsejsb_cljs_bqzykcwgysxfpynsk + xfsdgwgkc_cljs15bqzykcdwgysxfpynsk
        Object bqzykcsejsb_cljs_bqzykcwgysxfpynsk = resultMap.getOrDefault("bqzykcsejsb_cljs_bqzykcwgysxfpynsk#bqzykcsejsb_ysxfpmc","0");
        String xfsdgwgkc_cljs15bqzykcdwgysxfpynsk = draftRowMap.get("xfsdgwgkc_cljs15bqzykcdwgysxfpynsk");
        BigDecimal bqzykcsejsb_cljs_bqzykcwgysxfpynskAdd = BigDecimalUtil.addObject(bqzykcsejsb_cljs_bqzykcwgysxfpynsk,xfsdgwgkc_cljs15bqzykcdwgysxfpynsk);
        resultMap.put("bqzykcsejsb_cljs_bqzykcwgysxfpynsk#bqzykcsejsb_ysxfpmc",bqzykcsejsb_cljs_bqzykcwgysxfpynskAdd);

    }

    /**
     * Price-based counterpart of putClData, writing jslx "3". It carries two opening values from
     * the prior period and sums four amount fields over the group's rows.
     */
    private void putCjData(String zspm, HashMap<String, Object> resultMap, Map<String, String> draftRowMap, HashMap<String, List<Map<String, String>>> preDynamicRows) {
        // 取出上期的数据
        List<Map<String,String>> sameZspmList = preDynamicRows.getOrDefault(zspm,new ArrayList<>());
        resultMap.put("bqzykcsejsb_ysxfpmc#bqzykcsejsb_ysxfpmc",zspm);
        resultMap.put("bqzykcsejsb_jslx#bqzykcsejsb_ysxfpmc","3");


        // bqzykcsejsb_qckcwtjgysxfpynse -> bqzykcsejsb_qmkcwtjgysxfpynse
        if(sameZspmList.size()>0){
            resultMap.put("bqzykcsejsb_qckcwtjgysxfpynse#bqzykcsejsb_ysxfpmc",new BigDecimal(sameZspmList.get(0).get("bqzykcsejsb_qmkcwtjgysxfpynse")));
        }
        // bqzykcsejsb_qckcwgysxfpmj -> bqzykcsejsb_qmkcwgysxfpmj
        if(sameZspmList.size()>0){
            resultMap.put("bqzykcsejsb_qckcwgysxfpmj#bqzykcsejsb_ysxfpmc",new BigDecimal(sameZspmList.get(0).get("bqzykcsejsb_qmkcwgysxfpmj")));
        }
        // bqzykcsejsb_bqgjysxfpmj -> bqzykcsejsb_bqgjysxfpmj+xfsdgwgkc_cjjs2bqgjysxfpmj
        Object bqzykcsejsb_bqgjysxfpmj = resultMap.getOrDefault("bqzykcsejsb_bqgjysxfpmj#bqzykcsejsb_ysxfpmc","0");
        String xfsdgwgkc_cjjs2bqgjysxfpmj = draftRowMap.get("xfsdgwgkc_cjjs2bqgjysxfpmj");
        // Accumulated across calls on the same map, like the quantity-side sums.
        BigDecimal bqzykcsejsb_bqgjysxfpmjAdd = BigDecimalUtil.addObject(bqzykcsejsb_bqgjysxfpmj,xfsdgwgkc_cjjs2bqgjysxfpmj);
        resultMap.put("bqzykcsejsb_bqgjysxfpmj#bqzykcsejsb_ysxfpmc",bqzykcsejsb_bqgjysxfpmjAdd);
        // bqzykcsejsb_qmkcwgysxfpmj -> bqzykcsejsb_qmkcwgysxfpmj + xfsdgwgkc_cjjs51234qmkcwgysxfpmj
        Object bqzykcsejsb_qmkcwgysxfpmj = resultMap.getOrDefault("bqzykcsejsb_qmkcwgysxfpmj#bqzykcsejsb_ysxfpmc","0");
        String xfsdgwgkc_cjjs51234qmkcwgysxfpmj = draftRowMap.get("xfsdgwgkc_cjjs51234qmkcwgysxfpmj");
        BigDecimal bqzykcsejsb_qmkcwgysxfpmjAdd = BigDecimalUtil.addObject(bqzykcsejsb_qmkcwgysxfpmj,xfsdgwgkc_cjjs51234qmkcwgysxfpmj);
        resultMap.put("bqzykcsejsb_qmkcwgysxfpmj#bqzykcsejsb_ysxfpmc",bqzykcsejsb_qmkcwgysxfpmjAdd);
        // bqzykcsejsb_bqlybzykcwgysxfpmj -> bqzykcsejsb_bqlybzykcwgysxfpmj + xfsdgwgkc_cjjs4bqlybzykcwgysxfpmj
        Object bqzykcsejsb_bqlybzykcwgysxfpmj = resultMap.getOrDefault("bqzykcsejsb_bqlybzykcwgysxfpmj#bqzykcsejsb_ysxfpmc","0");
        String xfsdgwgkc_cjjs4bqlybzykcwgysxfpmj = draftRowMap.get("xfsdgwgkc_cjjs4bqlybzykcwgysxfpmj");
        BigDecimal bqzykcsejsb_bqlybzykcwgysxfpmjAdd = BigDecimalUtil.addObject(bqzykcsejsb_bqlybzykcwgysxfpmj,xfsdgwgkc_cjjs4bqlybzykcwgysxfpmj);
        resultMap.put("bqzykcsejsb_bqlybzykcwgysxfpmj#bqzykcsejsb_ysxfpmc",bqzykcsejsb_bqlybzykcwgysxfpmjAdd);
        // bqzykcsejsb_cjjs_bqzykcwgysxfpynsk -> bqzykcsejsb_cjjs_bqzykcwgysxfpynsk+ xfsdgwgkc_cjjs736bqzykcwgysxfpynsk
        Object bqzykcsejsb_cjjs_bqzykcwgysxfpynsk = resultMap.getOrDefault("bqzykcsejsb_cjjs_bqzykcwgysxfpynsk#bqzykcsejsb_ysxfpmc","0");
        String xfsdgwgkc_cjjs736bqzykcwgysxfpynsk = draftRowMap.get("xfsdgwgkc_cjjs736bqzykcwgysxfpynsk");
        BigDecimal bqzykcsejsb_cjjs_bqzykcwgysxfpynskAdd = BigDecimalUtil.addObject(bqzykcsejsb_cjjs_bqzykcwgysxfpynsk,xfsdgwgkc_cjjs736bqzykcwgysxfpynsk);
        resultMap.put("bqzykcsejsb_cjjs_bqzykcwgysxfpynsk#bqzykcsejsb_ysxfpmc",bqzykcsejsb_cjjs_bqzykcwgysxfpynskAdd);
        // bqzykcsejsb_cjjs_sysl -> xfsdgwgkc_cjjs6sysl
        Object bqzykcsejsb_cjjs_sysl = resultMap.getOrDefault("bqzykcsejsb_cjjs_sysl#bqzykcsejsb_ysxfpmc","0");
        String xfsdgwgkc_cjjs6sysl = draftRowMap.get("xfsdgwgkc_cjjs6sysl");
        // The rate is filled last and only while it is still "0", so the first row of the group
        // whose rate is not "0" fixes it.
        if("0".equals(bqzykcsejsb_cjjs_sysl) && !"0".equals(xfsdgwgkc_cjjs6sysl)){
            resultMap.put("bqzykcsejsb_cjjs_sysl#bqzykcsejsb_ysxfpmc",xfsdgwgkc_cjjs6sysl);
        }
    }

    /**
     * Regroups draft rows by item value and calculation type and drops the per-row key prefix.
     * Each key must look like group#index#field: the index is taken from whichever key the map
     * yields first, and the field part becomes the new key, so xfsdgwgkc_dt#2#xfsdgwgkc_jslx
     * becomes xfsdgwgkc_jslx. An empty row map makes findFirst().get() throw.
     */
    private HashMap<String,List<Map<String,String>>> groupByYsxfpmc(List<Map<String, String>> rowList) {
        HashMap<String, List<Map<String, String>>> result = new HashMap<>(64);
        for(Map<String, String> map:rowList){
            String first = map.keySet().stream().findFirst().get();
            String index = first.split("#")[1];
            // Lookups use the index from the first key, so a row whose keys carry another index
            // reads as missing here. A missing value shows up as "null" in the group key.
            String groupKey = map.get("xfsdgwgkc_dt#" + index +"#xfsdgwgkc_ysxfspmc") + "_" +map.get("xfsdgwgkc_dt#" + index + "#" + "xfsdgwgkc_jslx");
            List<Map<String, String>> list = result.getOrDefault(groupKey, new ArrayList<>());
            Map<String, String> postMap = new HashMap<>(map.size());
            for(Map.Entry<String, String> entry :map.entrySet()){
                String postKey = entry.getKey().split("#")[2];
                postMap.put(postKey,entry.getValue());
            }
            list.add(postMap);
            result.put(groupKey,list);
        }
        return result;
    }

    /**
     * 查询上期申报表中本期准予扣除税额计算表的动态行，按征收品目分组
     */
    private HashMap<String,List<Map<String, String>>> queryPrePeriodDynamicRow(long orgId, String templatetype, Date skssqq, Date skssqz){
        // The prior window is the current one moved back by its own month difference, with the end
        // moved to the last day of its month; with a difference of 3, April to June becomes
        // January to March.
        int monthDiff = DateUtils.getMonthDiff(skssqq, skssqz);
        Date start = DateUtils.addMonth(skssqq, -monthDiff);
        Date end = DateUtils.getLastDateOfMonth2(DateUtils.addMonth(skssqz, -monthDiff));
        // 获取前期表
        DynamicObject dynamicObject = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSCOO1.getDeclareMainTable(), orgId, templatetype, DateUtils.format(start), DateUtils.format(end),null);


        // 取最后一期的数据
        HashMap<String,List<Map<String, String>>> result = new HashMap<>(64);
        // The filed return is looked up by templatetype itself, not a draft type. No match leaves
        // the map empty, so callers set no opening values.
        if(dynamicObject !=null){
            Long sbbid = dynamicObject.getLong("id");
            TaxResult taxResult = DeclareDataServiceHelper.queryDeclareData(MultiTableEnum.TSCOO1.getModelId(),sbbid);
            if(taxResult.isSuccess() && taxResult.getData() != null){
                DeclareResponseModel declareResponseModel =(DeclareResponseModel)taxResult.getData();
                List<DynamicRowModel> dynRowList = declareResponseModel.getDynRowList();
                for(DynamicRowModel dynamicRowModel:dynRowList){
                    // Unlike query, this loop has no break, so every matching group contributes
                    // and rows with the same item value pile into one list; callers read only
                    // index 0.
                    if("bqzykcsejsb_ysxfpmc#1".equals(dynamicRowModel.getDynRowNo()) && dynamicRowModel.getRowList() != null && dynamicRowModel.getRowList().size()>0){
                        List<Map<String, String>> rowList = dynamicRowModel.getRowList();
                        for(Map<String, String> map:rowList){
                            String first = map.keySet().stream().findFirst().get();
                            String index = first.split("#")[1];
                            // Rows are grouped by the item field's value, which callers match
                            // against the zspm strings built in query.
                            String zspmId = map.get("bqzykcsejsb_ysxfpmc#"+index+"#bqzykcsejsb_ysxfpmc");
                            List<Map<String, String>> list = result.getOrDefault(zspmId, new ArrayList<>());
                            Map<String, String> postMap = new HashMap<>(map.size());
                            for(Map.Entry<String, String> entry:map.entrySet()){
                                String postKey = entry.getKey().split("#")[2];
                                postMap.put(postKey,entry.getValue());
                            }
                            list.add(postMap);
                            result.put(zspmId,list);
                        }
                    }
                }
            }
        }
        return result;
    }
}

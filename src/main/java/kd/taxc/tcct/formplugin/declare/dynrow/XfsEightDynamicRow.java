/*
 * Builds the rows for the eighth-row dynamic list of a consumption tax detail form. Each row is a
 * map with keys of the form "xfseightrow#<field>". query takes one of two paths. For a zero
 * declaration it adds one row for each mapped rate type of each usable tax item, with the rates
 * read from the item record. Otherwise it loads the period's draft declaration, groups the first
 * non-empty "xfsdgxsmx_dt#1" dynamic row by product name and jslx, and folds each group into up to
 * two rows through putCjData and putClData, which also use the previous period's rows from
 * queryPrePeriodDynamicRow to carry cumulative figures forward.
 */
package kd.taxc.tcct.formplugin.declare.dynrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Description: 详细表第八行动态行
 */
public class XfsEightDynamicRow extends AbstractDynamicListBasePlugin {

    private static Log logger = LogFactory.getLog(XfsEightDynamicRow.class);


    /**
     * Row number of the draft dynamic row that query reads; only a dynamic row whose getDynRowNo
     * equals this string is used.
     */
    private String dynamicRowNo = "xfsdgxsmx_dt#1";

    /**
     * Returns the rows for the org and period in the parameters. The list stays empty when no
     * draft is found, when its data query fails, when no dynamic row matches, or, in the
     * zero-declaration path, when no usable tax item has a mapping.
     */
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> maps = new ArrayList<>(8);
        String orgId = bussinessParamsVo.getOrgId();
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        //查询征收品目映射数据
        Map<String, String> zspmMap = CommonDynamicRowPluginUtil.queryMappingZspm();
        //当前零申报标识
        Object zerodeclare = bussinessParamsVo.getExtendParams().get("zerodeclare");
        logger.info("zerodeclare:{}",zerodeclare);
        // Only an extend parameter equal to the String "1" selects the zero-declaration path; any
        // other value, null included, goes to the draft path.
        if ("1".equals(zerodeclare)) {
            ArrayList<Long> taxItemIds = CommonDynamicRowPluginUtil.queryXfsUsableItem(Long.valueOf(orgId), startDate, endDate);
            // Item records are fetched once for all ids and then looked up by id inside the loop.
            Map<Long, DynamicObject> taxitemMap = CommonDynamicRowPluginUtil.queryTaxItemMap(taxItemIds);
            //零申报按可用税目的核定数据追加，有映射就填，没有就不填
            for (Long taxitem : taxItemIds) {
                // Mapping keys have the form "<id>_<type>". Suffix 3 gives the proportional-rate
                // row and suffix 2 the quota-rate row, so an item mapped under both yields two
                // rows, the proportional one first.
                DynamicObject itemDyn = taxitemMap.get(taxitem);
                String zspm = null;
                //存在从价映射,追加比例税率数据行
                if (zspmMap.containsKey(taxitem + "_" + 3)) {
                    zspm = zspmMap.get(taxitem + "_" + 3);
                    addRecord(maps, itemDyn, zspm,true);
                }
                //存在从量映射,追加定额税率数据行
                if (zspmMap.containsKey(taxitem + "_" + 2)) {
                    zspm = zspmMap.get(taxitem + "_" + 2);
                    addRecord(maps, itemDyn, zspm,false);
                }
            }

        } else {
            //非零申报根据草稿数据生成部分数据
            String templatetype = (String) bussinessParamsVo.getExtendParams().get("templateType");
            // The summary template "xfsjfj_sbb_hz" reads the summary draft type; every other
            // template value, null included, reads "draft_unit_xfs".
            String draftSbbType = "draft_unit_xfs"; //草稿申报表类型
            if ("xfsjfj_sbb_hz".equals(templatetype)) {
                draftSbbType = "draft_unit_xfs_hz"; //草稿汇总申报表类型
            }
            //查找草稿数据
            DynamicObject dynamicObject = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSD001.getDeclareMainTable(),
                    Long.parseLong(orgId), draftSbbType, DateUtils.format(startDate), DateUtils.format(endDate), null);
            logger.info("draftresult:{}", dynamicObject == null ? "0" : dynamicObject.getString("id"));
            if (dynamicObject != null) {
                Long sbbid = dynamicObject.getLong("id");
                TaxResult taxResult = DeclareDataServiceHelper.queryDeclareData(MultiTableEnum.TSD001.getModelId(), sbbid);
                logger.info("taxResult:{}",JsonUtil.toJson(taxResult));
                // A failed result or null data leaves maps empty; otherwise the data is cast to
                // DeclareResponseModel to reach its dynamic rows.
                if (taxResult.isSuccess() && taxResult.getData() != null) {
                    DeclareResponseModel declareResponseModel = (DeclareResponseModel) taxResult.getData();
                    List<DynamicRowModel> dynRowList = declareResponseModel.getDynRowList();
                    for (DynamicRowModel dynamicRowModel : dynRowList) {
                        // Only the first dynamic row with this number and at least one row is
                        // processed; the break at the end of this block stops the loop after it,
                        // so later matches are ignored.
                        if (dynamicRowNo.equals(dynamicRowModel.getDynRowNo()) && dynamicRowModel.getRowList() != null && dynamicRowModel.getRowList().size() > 0) {
                            List<Map<String, String>> rowList = dynamicRowModel.getRowList();
                            //上期数据
                            HashMap<String, List<Map<String, String>>> preDynamicRows = queryPrePeriodDynamicRow(Long.parseLong(orgId), templatetype, startDate, endDate);
                            //以应税消费品名称与计税类型为key进行分类
                            HashMap<String, List<Map<String, String>>> groupedByYsxfpmc = groupByYsxfpmc(rowList);
                            // 获取本月月份
                            int monthOfDate = DateUtils.getMonthOfDate(startDate);

                            // Group keys have the form "<name>_<jslx>", and split keeps the text
                            // before the first underscore as the name used for both mapping
                            // lookups.
                            for (Map.Entry<String, List<Map<String, String>>> entry : groupedByYsxfpmc.entrySet()) {
                                String ysxfpmc = entry.getKey().split("_")[0];
                                List<Map<String, String>> list = entry.getValue();
                                // Each group gets two fresh result maps. The helpers accumulate
                                // every row of the group into them, and only non-empty maps are
                                // added, so a group yields zero, one or two output rows.
                                HashMap<String, Object> resultMapCj = new HashMap<>(8);
                                HashMap<String, Object> resultMapCl = new HashMap<>(8);
                                //从量、从价对应的征收品目
                                String clzspm = zspmMap.getOrDefault(ysxfpmc + "_" + 2, "0");
                                // A missing mapping gives "0", which is then written as the
                                // product value and used as the key for the previous-period rows.
                                String cjzspm = zspmMap.getOrDefault(ysxfpmc + "_" + 3, "0");

                                for (Map<String, String> rowMap : list) {
                                    // jslx decides which helpers run: "1" runs both, "2" runs only
                                    // putClData and "3" only putCjData; any other value adds
                                    // nothing to either map.
                                    String jslx = rowMap.get("xfsdgxsmx_jslx");
                                    if ("1".equals(jslx)) {
                                        //两个条目都填
                                        //填充从价
                                        putCjData(monthOfDate, cjzspm, resultMapCj, rowMap, preDynamicRows);
                                        //填充从量
                                        putClData(monthOfDate, clzspm, resultMapCl, rowMap, preDynamicRows);
                                    } else if ("2".equals(jslx)) {
                                        //填充从量
                                        putClData(monthOfDate, clzspm, resultMapCj, rowMap, preDynamicRows);

                                    } else if ("3".equals(jslx)) {
                                        //填充从价
                                        putCjData(monthOfDate, cjzspm, resultMapCl, rowMap, preDynamicRows);
                                    }
                                }
                                // A group whose jslx values are all unrecognised leaves both maps
                                // empty, so it adds no row.
                                if (resultMapCj.size() > 0) {
                                    maps.add(resultMapCj);
                                }
                                if (resultMapCl.size() > 0) {
                                    maps.add(resultMapCl);
                                }
                            }
                            //只处理第一个匹配的动态行
                            break;
                        }
                    }
                }
            }
        }
        return maps;
    }
    /**
     * 添加零申报税目核定记录
     */
    private static  void addRecord(List<Map<String, Object>> maps, DynamicObject itemDyn, String zspm,boolean isCj) {
        // The mapped value, not the item's name, goes into the product-name field. After that only
        // the fields of the chosen rate type are filled: the proportional rate from
        // "proportionaltaxrate", or the quota rate and unit from "quotataxrate" and "quotaunit".
        HashMap<String, Object> resultMap = new HashMap<>(8);
        // 应税消费品名称
        resultMap.put("xfseightrow#xfsysxfpmc", zspm);
        if (isCj) {
            // 比例税率
            BigDecimal blsl = CommonDynamicRowPluginUtil.convertRateToBigdecimal(itemDyn.getString("proportionaltaxrate"),4);
            // The proportional rate goes through the percent-aware converter with 4 as the
            // precision argument, while the quota rate uses the no-percent converter with 2.
            resultMap.put("xfseightrow#xfsblsl", blsl);
        }else {
            //定额税率
            BigDecimal desl = CommonDynamicRowPluginUtil.convertRateToBigdecimalNoPercent(itemDyn.getString("quotataxrate"),2);
            resultMap.put("xfseightrow#xfsdesl", desl);
            //计量单位
            resultMap.put("xfseightrow#xfsjldw", itemDyn.getString("quotaunit"));
        }
        maps.add(resultMap);
    }

    /**
     * 查询上期数据并按应税消费品名称分组
     */
    private HashMap<String, List<Map<String, String>>> queryPrePeriodDynamicRow(long orgId,String templatetype,Date skssqq,Date skssqz) {
        //上期
        int monthDiff = DateUtils.getMonthDiff(skssqq, skssqz);
        // Both bounds are shifted back by the month difference of the current period. With a
        // difference of 1, a period starting in March starts in February, and the end becomes the
        // last day of the shifted end month.
        Date start = DateUtils.addMonth(skssqq, -monthDiff);
        Date end = DateUtils.getLastDateOfMonth2(DateUtils.addMonth(skssqz, -monthDiff));
        // The previous period is read from the TSCOO1 declaration under the same template type,
        // not from a draft, and only dynamic row "xfseightrow#1" is used.
        DynamicObject dynamicObject = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSCOO1.getDeclareMainTable(),
                orgId, templatetype, DateUtils.format(start), DateUtils.format(end), null);
        HashMap<String, List<Map<String, String>>> result = new HashMap<>(64);
        if (dynamicObject != null) {
            Long sbbid = dynamicObject.getLong("id");
            TaxResult taxResult = DeclareDataServiceHelper.queryDeclareData(MultiTableEnum.TSCOO1.getModelId(), sbbid);

            if (taxResult.isSuccess() && taxResult.getData() != null) {
                DeclareResponseModel declareResponseModel = (DeclareResponseModel) taxResult.getData();
                List<DynamicRowModel> dynRowList = declareResponseModel.getDynRowList();
                for (DynamicRowModel dynamicRowModel : dynRowList) {
                    if ("xfseightrow#1".equals(dynamicRowModel.getDynRowNo()) && dynamicRowModel.getRowList() != null && dynamicRowModel.getRowList().size() > 0) {
                        List<Map<String, String>> rowList = dynamicRowModel.getRowList();
                        for (Map<String,String> map : rowList) {
                            // Keys have the form "<prefix>#<index>#<field>". The index is read
                            // from whichever key iteration returns first, which works because all
                            // keys of a row share it. A row with no keys, or with a key of fewer
                            // than three parts, throws here.
                            String first = map.keySet().stream().findFirst().get();
                            String index =  first.split("#")[1];
                            // Rows are grouped by their stored product value, which is the same
                            // value query writes into xfsysxfpmc, so the helpers can find them by
                            // it.
                            String zspmId = map.get("xfseightrow#"+index+"#xfsysxfpmc");
                            List<Map<String,String>> list = result.getOrDefault(zspmId,new ArrayList<>());
                            Map<String,String> postMap = new HashMap<>(map.size());
                            for (Map.Entry<String, String> entry : map.entrySet()) {
                                // Each key is stripped to its field name, e.g.
                                // "xfseightrow#2#xfsxsslbnlj" becomes "xfsxsslbnlj", which is the
                                // form the helpers read.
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

    /**
     * Groups the draft rows by "<product name>_<jslx>" read from each row's indexed keys, so name
     * A with jslx 1 gives "A_1", and a missing field shows as "null" in the key. Each key is
     * stripped to its last part, such as "xfsdgxsmx_xse", so that query and the helpers can read
     * fields without the index.
     */
    private HashMap<String, List<Map<String, String>>> groupByYsxfpmc(List<Map<String, String>> rowList) {
        HashMap<String, List<Map<String, String>>> result = new HashMap<>(64);
        for (Map<String,String> map : rowList) {
            String first = map.keySet().stream().findFirst().get();
            String index =  first.split("#")[1];
            String groupKey = map.get("xfsdgxsmx_dt#"+index+"#xfsdgxsmx_ysxfspmc")+"_"+map.get("xfsdgxsmx_dt#"+index+"#xfsdgxsmx_jslx");
            List<Map<String,String>> list = result.getOrDefault(groupKey,new ArrayList<>());
            Map<String,String> postMap = new HashMap<>(map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String postKey = entry.getKey().split("#")[2];
                postMap.put(postKey,entry.getValue());
            }
            list.add(postMap);
            result.put(groupKey,list);

        }
        return result;
    }


    /**
     * Merges one draft row into a result map for the quota rate. The first quota rate other than
     * "0" and the first non-empty unit are kept. Sales quantity is added to a running total that
     * starts at "0". The two cumulative fields are copied from the first previous-period row with
     * the same product value, but only when the start month is not 1 and the map holds no nonzero
     * value for them yet. They are parsed with new BigDecimal, so a missing previous value throws.
     */
    private void putClData(int monthOfDate, String zspm, HashMap<String, Object> resultMap, Map<String, String> draftRowMap, HashMap<String, List<Map<String, String>>> preDynamicRows) {
        List<Map<String, String>> sameZspmList = preDynamicRows.getOrDefault(zspm, new ArrayList<>());
        //应税消费品名称
        resultMap.put("xfseightrow#xfsysxfpmc", zspm);
        // 定额税率
        Object xfsdesl = resultMap.getOrDefault("xfseightrow#xfsdesl", "0");
        String xfsdgxsmx_desl = draftRowMap.get("xfsdgxsmx_desl");
        if ("0".equals(xfsdesl) && !"0".equals(xfsdgxsmx_desl)) {
            resultMap.put("xfseightrow#xfsdesl", xfsdgxsmx_desl);
        }
        // 计量单位
        String xfsjldw = (String) resultMap.getOrDefault("xfseightrow#xfsjldw", "");
        String xfsdgxsmx_fdjldw = draftRowMap.get("xfsdgxsmx_fdjldw");
        if (StringUtil.isEmpty(xfsjldw) && StringUtil.isNotEmpty(xfsdgxsmx_fdjldw)) {
            resultMap.put("xfseightrow#xfsjldw", xfsdgxsmx_fdjldw);
        }
        // 销售数量（本期数）
        Object xfsxsslbqs = resultMap.getOrDefault("xfseightrow#xfsxsslbqs", "0");
        String xfsdgxsmx_fdxssl = draftRowMap.get("xfsdgxsmx_fdxssl");
        // Example: draft quantities 10 and 5 in one group give 15 in xfsxsslbqs.
        BigDecimal xfsxsslbqsAdd = BigDecimalUtil.addObject(xfsxsslbqs, xfsdgxsmx_fdxssl);
        resultMap.put("xfseightrow#xfsxsslbqs",xfsxsslbqsAdd);
        // 销售数量（累计数）
        // 源数据是上期申报表 ，非当前月份，若当前申报主表不存在累计数程序自动带上期累计数
        BigDecimal xfsxsslbnlj = (BigDecimal) resultMap.getOrDefault("xfseightrow#xfsxsslbnlj", BigDecimal.ZERO);
        if (monthOfDate != 1 && (xfsxsslbnlj == null || xfsxsslbnlj.equals(BigDecimal.ZERO)) && sameZspmList.size() > 0) {
            resultMap.put("xfseightrow#xfsxsslbnlj", new BigDecimal(sameZspmList.get(0).get("xfsxsslbnlj")));
        }
        // 应纳税额（累计数）
        // 源数据是上期申报表 ，非当前月份，若当前申报主表不存在累计数程序自动带上期累计数
        BigDecimal xfsynsebnlj = (BigDecimal) resultMap.getOrDefault("xfseightrow#xfsynsebnlj", BigDecimal.ZERO);
        if (monthOfDate != 1 && (xfsynsebnlj == null || xfsynsebnlj.equals(BigDecimal.ZERO))&&sameZspmList.size() > 0) {
            resultMap.put("xfseightrow#xfsynsebnlj", new BigDecimal(sameZspmList.get(0).get("xfsynsebnlj")));
        }
    }

    /**
     * Merges one draft row into a result map for the proportional rate, in the same way as
     * putClData. The first rate other than "0" from xfsdgxsmx_blsl is kept and the sales amounts
     * from xfsdgxsmx_xse are summed. The cumulative sales amount and tax payable come from the
     * first previous-period row, only when the start month is not 1 and the map has no nonzero
     * value for them. Once a nonzero value is copied, later rows of the same group leave it
     * unchanged.
     */
    private void putCjData(int monthOfDate, String zspm, HashMap<String, Object> resultMap, Map<String, String> draftRowMap, HashMap<String, List<Map<String, String>>> preDynamicRows) {
        List<Map<String, String>> sameZspmList = preDynamicRows.getOrDefault(zspm,new ArrayList<>());
        //应税消费品名称
        resultMap.put("xfseightrow#xfsysxfpmc",zspm);
        //比例税率
        Object xfsblsl = resultMap.getOrDefault("xfseightrow#xfsblsl", "0");
        String xfsdgxsmxBlsl = draftRowMap.get("xfsdgxsmx_blsl");
        if ("0".equals(xfsblsl) && !"0".equals(xfsdgxsmxBlsl)) {
            resultMap.put("xfseightrow#xfsblsl", xfsdgxsmxBlsl);

        }
        //销售额（本期数）
        Object xfsxsebqs = resultMap.getOrDefault("xfseightrow#xfsxsebqs", "0");
        String xfsdgxsmx_xse = draftRowMap.get("xfsdgxsmx_xse");
        // Example: draft amounts 100 and 250 in one group give 350 in xfsxsebqs.
        BigDecimal xfsxsebqsAdd = BigDecimalUtil.addObject(xfsxsebqs, xfsdgxsmx_xse);
        resultMap.put("xfseightrow#xfsxsebqs",xfsxsebqsAdd);
        //销售额（累计数）
        //源数据是上期申报表 ，非当前月份，若当前申报主表不存在累计数程序自动带上期累计数
        BigDecimal xfsxsebnlj = (BigDecimal) resultMap.getOrDefault("xfseightrow#xfsxsebnlj", BigDecimal.ZERO);
        if (monthOfDate != 1 && (xfsxsebnlj == null || xfsxsebnlj.equals(BigDecimal.ZERO))&&sameZspmList.size() > 0) {
            resultMap.put("xfseightrow#xfsxsebnlj", new BigDecimal(sameZspmList.get(0).get("xfsxsebnlj")));
        }
        //应纳税额（累计数）
        //源数据是上期申报表 ，非当前月份，若当前申报主表不存在累计数程序自动带上期累计数
        BigDecimal xfsynsebnlj = (BigDecimal) resultMap.getOrDefault("xfseightrow#xfsynsebnlj", BigDecimal.ZERO);
        if (monthOfDate != 1 && (xfsynsebnlj == null || xfsynsebnlj.equals(BigDecimal.ZERO))&&sameZspmList.size() > 0) {
            resultMap.put("xfseightrow#xfsynsebnlj", new BigDecimal(sameZspmList.get(0).get("xfsynsebnlj")));
        }


    }
}

/*
 * Saves a consumption tax draft. First, if the custom params carry a Base64 policy bill, it is
 * deserialized through a class filter, linked to the draft id and saved. Next, the draft record is
 * reloaded and its entry rows are rebuilt, one per tax category, from the resultData cell values
 * chosen by the template type. Finally, the rows' ebqybtse amounts are summed into hjybtse, status
 * is set to "2", and the record is saved.
 */
package kd.taxc.tcct.business.draft.report;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.enums.NewTemplateEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class XfsDraftSaveServiceImpl implements DeclareReportSaveService {
    private static Log logger = LogFactory.getLog(XfsDraftSaveServiceImpl.class);

    /**
     * 计税方案只由单据数据及其值组成，其他类型一律拒绝反序列化
     */
    private static final ObjectInputFilter POLICY_FILTER = ObjectInputFilter.Config.createFilter(
            "java.lang.*;java.util.*;java.math.*;java.sql.*;java.time.*;kd.bos.dataentity.**;kd.bos.entity.**;!*");

    /**
     * For each tax category, this maps a draft entry field to a resultData cell key. The
     * LinkedHashMap keeps insertion order, so rows are added as XFS, CSWHJSS, JYFFJ, DFJYFFJ. Only
     * XFS has an ekce field.
     */
    public static final Map<Long,Map<String,String>> TAXTYPES_VALUE_MAP = new LinkedHashMap<Long,Map<String,String>>(4){
        {
            HashMap<String, String> xfs = new HashMap<>(8);
            // Each key is a row code joined with "#" and a column code, for example
            // "sejszlb_xfs_1bqynse#sejszlb_se".
            xfs.put("eynse","sejszlb_xfs_1bqynse".concat("#").concat("sejszlb_se"));
            xfs.put("ejmse","sejszlb_xfs_2bqjmse".concat("#").concat("sejszlb_se"));
            xfs.put("ekce","sejszlb_xfs_6bqsjkcse".concat("#").concat("sejszlb_se"));
            xfs.put("eyjse","sejszlb_xfs_8bqyjse".concat("#").concat("sejszlb_se"));
            xfs.put("ebqybtse","sejszlb_xfs_91268bqybtse".concat("#").concat("sejszlb_se"));

            HashMap<String, String> cswhjss = new HashMap<>(8);
            cswhjss.put("eynse","sejszlb_cswhjss_12bqynsfe".concat("#").concat("sejszlb_se"));
            cswhjss.put("ejmse","sejszlb_cswhjss_13bqjmsfe".concat("#").concat("sejszlb_se"));
            cswhjss.put("eyjse","sejszlb_cswhjss_15bqyjsfe".concat("#").concat("sejszlb_se"));
            cswhjss.put("ebqybtse","sejszlb_cswhjss_16bqybtse".concat("#").concat("sejszlb_se"));

            HashMap<String, String> jyffj = new HashMap<>(8);
            jyffj.put("eynse","sejszlb_jyffj_12bqynsfe".concat("#").concat("sejszlb_se"));
            jyffj.put("ejmse","sejszlb_jyffj_13bqjmsfe".concat("#").concat("sejszlb_se"));
            jyffj.put("eyjse","sejszlb_jyffj_15bqyjsfe".concat("#").concat("sejszlb_se"));
            jyffj.put("ebqybtse","sejszlb_jyffj_16bqybtse".concat("#").concat("sejszlb_se"));

            HashMap<String, String> dfjyffj = new HashMap<>(8);
            dfjyffj.put("eynse","sejszlb_dfjyffj_12bqynsfe".concat("#").concat("sejszlb_se"));
            dfjyffj.put("ejmse","sejszlb_dfjyffj_13bqjmsfe".concat("#").concat("sejszlb_se"));
            dfjyffj.put("eyjse","sejszlb_dfjyffj_15bqyjsfe".concat("#").concat("sejszlb_se"));
            dfjyffj.put("ebqybtse","sejszlb_dfjyffj_16bqybtse".concat("#").concat("sejszlb_se"));

            put(BaseTaxCategory.XFS,xfs);
            put(BaseTaxCategory.CSWHJSS,cswhjss);
            put(BaseTaxCategory.JYFFJ,jyffj);
            put(BaseTaxCategory.DFJYFFJ,dfjyffj);
        }
    };

    /**
     * Only XFS has fields in this map. The other three categories still get a row, but no amount
     * is set on it, and their ebqybtse lookup key is null.
     */
    public static final Map<Long,Map<String,String>> TAXTYPES_VALUE_MAP_HZ = new LinkedHashMap<Long,Map<String,String>>(4){
        {
            HashMap<String, String> xfs = new HashMap<>(8);
            xfs.put("eynse","xfshzzlb_xfs1bqynse".concat("#").concat("xfshzzlb_se"));
            xfs.put("ejmse","xfshzzlb_xfs2bqjmse".concat("#").concat("xfshzzlb_se"));
            xfs.put("ekce","xfshzzlb_xfs6bqsjkcse".concat("#").concat("xfshzzlb_se"));
            xfs.put("eyjse","xfshzzlb_xfs8bqyjse".concat("#").concat("xfshzzlb_se"));
            xfs.put("ebqybtse","xfshzzlb_xfs91268bqybtse".concat("#").concat("xfshzzlb_se"));

            HashMap<String, String> cswhjss = new HashMap<>(8);

            HashMap<String, String> jyffj = new HashMap<>(8);

            HashMap<String, String> dfjyffj = new HashMap<>(8);

            put(BaseTaxCategory.XFS,xfs);
            put(BaseTaxCategory.CSWHJSS,cswhjss);
            put(BaseTaxCategory.JYFFJ,jyffj);
            put(BaseTaxCategory.DFJYFFJ,dfjyffj);
        }
    };

    @Override
    public BaseResult saveBusinessData(TaxDeclareSaveDataDto saveDataDto, Map<String, Object> requestParams, Map<String, Object> resultData) {
        // The draft id comes from the "Id" request parameter. When it is null, nothing is saved
        // and the result is still ok.
        Object id = requestParams.get("Id");
        logger.info("save_draft:{}",id );
        NewTemplateEnum newTemplateEnum = NewTemplateEnum.getEnumByType(String.valueOf(requestParams.get("templateType")));
        // The entity name used to load the draft record comes from the template type's query page.
        String entityName = newTemplateEnum.getQueryPage();
        if (id != null &&
                saveDataDto.getCustomParams() != null) {
            //1 保存计税方案
            String savePolicy = (String) saveDataDto.getCustomParams().get("save_policy");
            logger.info("save_policy:{}",savePolicy == null );
            if (EmptyCheckUtils.isNotEmpty(savePolicy)) {
                // Malformed data, or any class rejected by POLICY_FILTER, ends in a
                // KDBizException, and nothing else is saved.
                DynamicObject policyBill = (DynamicObject) deSerializePolicy(savePolicy);
                if (id != null) {
                    // This links the policy bill to the draft before the bill is saved.
                    policyBill.set("draftid", Long.parseLong(id.toString()));
                }
                SaveServiceHelper.save(new DynamicObject[]{policyBill});
            }
        }
        if (id != null) {
            DynamicObject draftRecord = BusinessDataServiceHelper.loadSingle(Long.parseLong(id.toString()), entityName);

            DynamicObjectCollection entryentity = draftRecord.getDynamicObjectCollection("entryentity");
            // Clearing before rebuilding keeps repeated saves from piling up duplicate rows.
            entryentity.clear();
            BigDecimal ebqybtseHj= BigDecimal.ZERO;
            // The same period start and end dates are written onto every rebuilt row.
            Date start = DateUtils.stringToDate2(saveDataDto.getSkssqq());
            Date end = DateUtils.stringToDate2(saveDataDto.getSkssqz());

            Map<Long, Map<String, String>> keyMap = null;
            // Any other template type leaves keyMap null. The record is then saved with no
            // entries, hjybtse zero and status "2".
            if("draft_unit_xfs".equals(saveDataDto.getTemplateType()) || "tcct_sjjt".equals(saveDataDto.getTemplateType())){
                keyMap = TAXTYPES_VALUE_MAP;
            }else if("draft_unit_xfs_hz".equals(saveDataDto.getTemplateType()) || "tcct_sjjt_hz".equals(saveDataDto.getTemplateType())){
                keyMap = TAXTYPES_VALUE_MAP_HZ;
            }

            if(keyMap != null){
                for (Map.Entry<Long, Map<String, String>> entry : keyMap.entrySet()) {

                    DynamicObject row = entryentity.addNew();
                    row.set("etaxcategory",entry.getKey());
                    Map<String, String> value = entry.getValue();
                    // Each mapped field is filled from resultData, and missing cells become zero.
                    value.forEach((k,v) -> row.set(k,getBigDecimalVal(resultData, v)));
                    BigDecimal ebqybtse = getBigDecimalVal(resultData, value.get("ebqybtse"));
                    // For example, ebqybtse values of 100.00, 7.00, 3.00 and 2.00 across the four
                    // categories give hjybtse 112.00.
                    ebqybtseHj = ebqybtseHj.add(ebqybtse);
                    row.set("startdate",start);
                    row.set("enddate",end);
                }
            }

            draftRecord.set("hjybtse",ebqybtseHj);
            draftRecord.set("status","2");
            //保存

            SaveServiceHelper.save(new DynamicObject[]{draftRecord});

        }
        return BaseResult.ok();
    }


    /**
     * 与 SerializationUtils.deSerializeFromBase64 读取相同的Base64数据，但只允许 POLICY_FILTER 中的类型
     */
    private static Object deSerializePolicy(String savePolicy) {
        // The filter is set before readObject, so every class in the stream is checked. A rejected
        // class surfaces as an InvalidClassException, which is an IOException.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(savePolicy)))) {
            in.setObjectInputFilter(POLICY_FILTER);
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static BigDecimal getBigDecimalVal(Map<String, Object> resultData, String v) {
        Object obj = resultData.get(v);
        // The value is converted through its string form. For example, 12.5 becomes 12.5, while
        // non-numeric text throws NumberFormatException.
        return obj == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(obj));
    }
}

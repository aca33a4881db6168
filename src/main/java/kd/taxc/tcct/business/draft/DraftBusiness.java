/*
 * Builds a string map that tells the front end how a tax organization files consumption tax
 * ("xfs"), or why it cannot. getTaxpayerInfo loads the organization's tax-main record through
 * queryXfsTaxMain. Unless the purpose is "sjjt", it then asks queryUsableTaxCardItem for the card
 * entries valid at the period start, which fix the filing deadline; any failure becomes
 * "taxmain_ok"="0" with a "msg". Whatever that outcome, it looks up summary org groups through
 * queryUsableOrgGroup to choose the declare type, summary way and template, then adds the
 * zero-declaration app parameter. The class keeps no state besides its logger.
 */
package kd.taxc.tcct.business.draft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orggroup.TaxcOrgGroupDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

public class DraftBusiness {

    private static Log logger = LogFactory.getLog(DraftBusiness.class);

    /**
     * 根据组织id查询消费税纳税主体信息
     * @param orgid 组织id
     * @return 消费税纳税主体信息
     */
    public BaseResult<DynamicObject> queryXfsTaxMain(Long orgid) {
        // Only the first returned record is used when several come back; an empty result yields a
        // failure carrying the localized maintenance hint.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainCategoryByOrgIdsAndTaxtype(Collections.singletonList(orgid), "xfs");
        if(EmptyCheckUtils.isNotEmpty(result.getData())){
            DynamicObject taxMain = result.getData().get(0);
            return new BaseResult(BaseResult.OK, taxMain);
        }
        return BaseResult.fail(ResManager.loadKDString("获取纳税主体信息失败，请前往纳税主体信息>消费税税种卡片进行维护。", "DraftBusiness_0", "taxc-tcct"));
    }

    /**
     * 依据给定的时间点，从纳税主体信息中选择当前适用的消费税税种卡片记录。
     * @param taxMain
     * @param time
     * @return 消费税卡片
     */
    public BaseResult<List<DynamicObject>> queryUsableTaxCardItem(DynamicObject taxMain, Date time, boolean isDraft) {
        String orgname = taxMain.getString("orgid.name");
        DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
        // At least one category entry must have "enable" equal to "1"; otherwise control falls
        // through to the final failure that names the organization.
        Optional<DynamicObject> first = categoryentryentity.stream().filter(a -> "1".equals(a.getString("enable"))).findFirst();
        if (first.isPresent()) {
            DynamicObjectCollection dynamicObjectCollection = taxMain.getDynamicObjectCollection("xfsentity");
            ArrayList<DynamicObject> useableItem = new ArrayList<>(4);
            // Holds the distinct "xfsperiod" values of the usable entries: one distinct value
            // means success, more than one means mixed monthly and quarterly items and is
            // rejected, none means no card covers the date.
            HashSet<String> deadlineSet = new HashSet<>(4);
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                Date xfsstartdate = dynamicObject.getDate("xfsstartdate");
                Date xfsenddate = dynamicObject.getDate("xfsenddate");
                // An entry applies when it starts on or before time and either has no end date
                // (open-ended) or ends on or after time; e.g. an entry starting before time with
                // no end date is kept.
                if (xfsstartdate.compareTo(time) <= 0 && (xfsenddate == null || xfsenddate.compareTo(time) >= 0)) {
                    useableItem.add(dynamicObject);
                    deadlineSet.add(dynamicObject.getString("xfsperiod"));
                }
            }
            if (deadlineSet.size() == 1) {
                // All usable entries share one period here, so a caller can read "xfsperiod" from
                // any of them.
                return new BaseResult(BaseResult.OK, useableItem);
            } else if (deadlineSet.size() > 1) {
                String billKind ;
                // isDraft only chooses which bill-kind word goes into the mixed-period message.
                if (isDraft){
                    billKind = ResManager.loadKDString("底稿", "DraftBusiness_4", "taxc-tcct");
                }else {
                    billKind = ResManager.loadKDString("申报表", "DraftBusiness_5", "taxc-tcct");
                }
                return new BaseResult(BaseResult.FAIL,
                        String.format(ResManager.loadKDString("该税务组织在此所属税期存在“按季申报”和“按月申报”两种缴纳期限的税目，暂不支持此场景下生成%s。", "DraftBusiness_1", "taxc-tcct"), billKind));
            } else {
                //没有找到适用的消费税税种卡片记录
                return new BaseResult(BaseResult.FAIL,
                        ResManager.loadKDString("该税务组织在此“所属税期”期间内未维护消费税税种卡片，请重新选择“所属税期起/止”。","DraftBusiness_2", "taxc-tcct"));
            }
        }
        return new BaseResult(BaseResult.FAIL,
                String.format(ResManager.loadKDString("“%s”组织尚未启用消费税税种卡片，请前往“税务云>基础设置>纳税主体信息”进行启用。","DraftBusiness_3", "taxc-tcct"), orgname));
    }

    /**
     * 获取出适用的消费税汇总组织，需要带上日期区间
     * @param orgid
     * @param startDate
     * @param endDate
     * @return 消费税汇总组织
     */
    public TaxResult<DynamicObjectCollection> queryUsableOrgGroup(Long orgid, Date startDate, Date endDate) {
        return TaxcOrgGroupDataServiceHelper.queryOrgGroupByOrgIdAndTaxTypeWithValidDate(orgid, "xfs", startDate, endDate);
    }

    /**
     * 综合以上三个方法的返回结果，没问题的话就返回如下参数给前台，有问题就也返回消息，用于前台提示。
     * 参数：纳税主体信息：1成功；0失败
     *      失败：原因描述
     *      成功：消费税报税类型
     *      汇总实施方式
     *      汇总申报计划
     *
     * @param orgid 组织id
     * @param skssqq 税款所属期起
     * @param skssqz 税款所属期止
     * @return 是否通过，消息，消费税税目信息，汇算信息
     */
    public Map<String,String> getTaxpayerInfo(String orgid, String skssqq, String skssqz,String draftpurpose,boolean isDraft){
        //纳税主体信息：1成功；0失败
        Map<String,String> result = new HashMap<>(16);
        // orgid must parse as a long, or NumberFormatException is thrown before any key is put.
        BaseResult<DynamicObject> taxMainResult = queryXfsTaxMain(Long.parseLong(orgid));
        if (taxMainResult.getCode().equals(BaseResult.OK)){
            // For the "sjjt" purpose the card check is skipped and the deadline is fixed to
            // "aysb".
            if ("sjjt".equals(draftpurpose)){
                result.put("taxmain_ok","1");
                result.put("deadline", "aysb");
            }else {
                // Only the period start skssqq chooses the card entries; skssqz is used only by
                // the org-group query below.
                BaseResult<List<DynamicObject>> taxcardResult = queryUsableTaxCardItem(taxMainResult.getData(), DateUtils.stringToDate2(skssqq),isDraft);
                if (taxcardResult.getCode().equals(BaseResult.OK)){
                    List<DynamicObject> taxcard = taxcardResult.getData();
                    result.put("taxmain_ok","1");
                    result.put("deadline",taxcard.get(0).getString("xfsperiod"));
                }else {
                    result.put("taxmain_ok","0");
                    result.put("msg",taxcardResult.getMessage());
                }
            }
        }else {
            result.put("taxmain_ok","0");
            result.put("msg",taxMainResult.getMessage());
        }
        //汇算组织及信息
        TaxResult<DynamicObjectCollection> orgGroup = queryUsableOrgGroup(Long.parseLong(orgid), DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(skssqz));
        String declaretype;
        String templatetype;
        // A successful, non-empty group result means summary filing: the first group is reloaded
        // as "tctb_org_group_latest" to read its summary way and id (stored as planid), and
        // declaretype "2" takes the "_hz" templates. Otherwise declaretype is "1", summaryway "1",
        // and no planid is put.
        if (orgGroup.isSuccess() && orgGroup.getData().size() > 0){
            //汇总
            DynamicObject orgGrop = BusinessDataServiceHelper.loadSingle(orgGroup.getData().get(0).get("id"), "tctb_org_group_latest");
            declaretype = "2";
            result.put("summaryway",orgGrop.getString("summaryway"));
            result.put("planid", orgGrop.getString("id"));
            templatetype = "sjjt".equals(draftpurpose)?"tcct_sjjt_hz":"draft_unit_xfs_hz";
        }else {
            //非汇总
            declaretype = "1";
            result.put("summaryway","1");//非汇总默认集中实施
            templatetype = "sjjt".equals(draftpurpose)?"tcct_sjjt":"draft_unit_xfs";
        }
        result.put("declaretype",declaretype);
        result.put("templatetype",templatetype);
        //零申报
        Object zerodeclare = SystemParamUtil.getAppParameter("tcct", "zerodeclare", Long.parseLong(orgid));
        // Only a Boolean TRUE parameter gives "1"; null or any other value gives "0".
        result.put("zerodeclare",Boolean.TRUE.equals(zerodeclare)?"1":"0");

        logger.info("result:{}", JsonUtil.toJson(result));
        return result;
    }
}

/*
 * Validates a declaration request before a report is generated, and offers lookups that fail fast
 * with localized KDBizException messages. validateDeclareRequest runs its checks in a fixed order
 * and stops at the first failure: orgId and executeTime presence, org status, taxpayer
 * authorization, consumption-tax enablement, registration time, and finally the zero-declaration
 * parameter. The remaining static methods are independent helpers. isDeclareMonth is used during
 * generation to restrict quarterly filing months. The card and tax-main getters turn a missing
 * record into an exception instead of returning null.
 */
package kd.taxc.tcct.business.declare;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;

public class RequestValidator {

    private static final Log LOGGER = LogFactory.getLog(RequestValidator.class);

    /**
     * The empty checks run before the try block, so a missing orgId is reported as empty rather
     * than as non-numeric. Any NumberFormatException raised inside the block, including the parse
     * in verifyRegistertime, is reported as a non-numeric organization ID.
     */
    public static void validateDeclareRequest(DeclareRequest requestVo) {

       if (EmptyCheckUtils.isEmpty(requestVo.getOrgId())) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，orgId为空", "RequestValidator_0", "taxc-tcct", new Object[0]));
        }

        if (EmptyCheckUtils.isEmpty(requestVo.getExecuteTime())) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，executeTime为空", "RequestValidator_1", "taxc-tcct", new Object[0]));
        }

        try {
            long orgId = Long.parseLong(requestVo.getOrgId());
            // 不是使用状态组织
            // 组织未认证
            // 未启用消费税
            orgEnable(orgId);
            isTaxPayerAuth(requestVo.getOrgId());
            isEnableTaxcCard(orgId);

            boolean verifyRegisterTimeSuccess = verifyRegistertime(requestVo.getOrgId(), requestVo.getExecuteTime());
            if (!verifyRegisterTimeSuccess) {
                throw new KDBizException(ResManager.loadKDString("当前确认申报的所属税期不得早于企业登记时间。", "RequestValidator_2", "taxc-tcct", new Object[0]));
            }

            // 需要判断当前组织的核定零申报参数
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcct", "zerodeclare", orgId);
            if (!zerodeclare) {
                throw new KDBizException(ResManager.loadKDString("目前仅支持核定零申报场景，请前往税务参数启用消费税“核定零申报”参数。", "RequestValidator_4", "taxc-tcct", new Object[0]));
            }

        } catch (NumberFormatException e) {

            throw new KDBizException(ResManager.loadKDString("请求参数错误，组织ID包含非数字字符。", "RequestValidator_3", "taxc-tcct", new Object[0]));
        }
    }

    /**
     * Calls the tctb OrgCheckService remotely. When the returned code equals "true" ignoring case,
     * its failInfo becomes the exception message.
     */
    private static void orgEnable(Long orgId) {
        Map<String, String> map = (Map) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "orgEnable",
                new Object[]{orgId, true});
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            throw new KDBizException(map.get("failInfo"));
        }
    }

    /**
     * Same pattern as orgEnable, but passes the string orgId and the CCXWS declare page to the
     * service.
     */
    private static void isTaxPayerAuth(String orgId) {
        Map<String, String> map = (Map) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "isTaxPayerAuth",
                new Object[]{orgId, TemplateEnum.CCXWS.getDeclarePage(), true});
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            throw new KDBizException(map.get("failInfo"));
        }
    }

    /**
     * Throws with the service message when the lookup fails. Throws with a localized message when
     * the lookup succeeds but reports the tax type as not enabled.
     */
    private static void isEnableTaxcCard(Long orgid) {

        TaxResult<Boolean> result = TaxcMainDataServiceHelper.isTaxcMainXfsEnableByOrgId(orgid);
        if (result.isSuccess()) {
            Boolean qtsfEnable = result.getData();
            if (!qtsfEnable) {
                throw new KDBizException(ResManager.loadKDString("消费税税种尚未启用。", "RequestValidator_5", "taxc-tcct", new Object[0]));
            }
        } else {
            throw new KDBizException(result.getMessage());
        }
    }

    /**
     * Returns false only when the tax main record is found and has a registration time later than
     * executeTime. A blank orgId, a failed or empty lookup, or a missing registration time all
     * pass. Equal times also pass because after is strict.
     */
    private static boolean verifyRegistertime(String orgId, Date executeTime) {
        boolean isSuss = true;
        if (StringUtil.isNotBlank(orgId)) {
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                DynamicObject dynamicObject = result.getData();
                Date fregistertime = dynamicObject.getDate("registertime");
                if (Objects.nonNull(fregistertime) && fregistertime.after(executeTime)) {
                    isSuss = false;
                }
            }
        }
        return isSuss;
    }

    /**
     * Month check for quarterly filing: returns true for months 1, 4, 7 and 10 and throws for any
     * other month, so it never returns false.
     */
    public static boolean isDeclareMonth(Date executeTime) {

        int monthOfDate = DateUtils.getMonthOfDate(executeTime);
        if (monthOfDate == 1 || monthOfDate == 4 || monthOfDate == 7 || monthOfDate == 10) {
            return true;
        }
        throw new KDBizException(ResManager.loadKDString("申报月份不是1,4,7,10月。", "RequestValidator_7", "taxc-tcct", new Object[0]));
    }


    /**
     * Overload for callers that already hold the tax main object; the search by "xfs" is done by
     * OrgHelperService.
     */
    public static DynamicObject getXfsCard(DynamicObject taxMain) {
        DynamicObject xfsTax = OrgHelperService.findTaxInfos(taxMain, "xfs");
        if (xfsTax==null) {
            throw new KDBizException(ResManager.loadKDString("该组织不存在消费税税种卡片。", "RequestValidator_6", "taxc-tcct", new Object[0]));
        }
        return xfsTax;
    }
    /**
     * Resolves the tax main first through getTaxMain, so an unknown orgid fails with the tax-main
     * message before the card lookup runs.
     */
    public static DynamicObject getXfsCard(Long orgid) {
        DynamicObject taxMain = getTaxMain(orgid);
        DynamicObject xfsTax = OrgHelperService.findTaxInfos(taxMain, "xfs");
        if (xfsTax==null) {
            throw new KDBizException(ResManager.loadKDString("该组织不存在消费税税种卡片。", "RequestValidator_6", "taxc-tcct", new Object[0]));
        }
        return xfsTax;
    }


    /**
     * The orgId is substituted into the %s of the localized message.
     */
    public static DynamicObject getTaxMain(Long orgId) {
        DynamicObject taxmain = OrgHelperService.findTaxMain(orgId);
        if (taxmain == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s", "RequestValidator_9", "taxc-tcct", new Object[0]), orgId));

        }
        return taxmain;
    }


    /**
     * Throws when a blacklist row with the fixed id exists and otherwise returns true, so the
     * boolean result carries no other outcome.
     */
    public static boolean isBlackList() {
        boolean exists = QueryServiceHelper.exists("bos_app_blacklist", new QFilter[]{new QFilter("id", "=", 776933998097226727L)});
        if (exists) {
            throw new KDBizException(ResManager.loadKDString("未开启白名单。", "RequestValidator_8", "taxc-tcct", new Object[0]));
        }
        return true;
    }

}

/*
 * Fills a policy confirmation bill with its org, period, taxpayer, summary and rule data, then
 * shows the matching rules in the flexpanelap1 panel. afterCreateNewData and afterLoadData both
 * hand the page's custom params to initDatas. initDatas branches on the view status. In EDIT
 * status it either copies a saved confirmation for the same org, period and purpose, or rebuilds
 * the data from tax main, tax card, org group and rule configuration queries made through
 * draftBusiness. Either path ends by storing the rule JSON in ruledata_tag and opening the rules
 * page with that same string.
 */
package kd.taxc.tcct.formplugin.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcct.business.draft.DraftBusiness;
import kd.taxc.tcct.business.draft.policyconfirm.DraftPolicyConfirmService;
import kd.taxc.tcct.business.setting.TcctRuleConfigBussiness;
import kd.taxc.tcct.common.enums.TcctRuleTypeEnum;

/**
 * 政策确认单界面插件
 */
public class PolicyConfirmationBillPlugin extends AbstractBillPlugIn {
    /**
     * 组织id
     */
    private static final String ORGID_KEY = "orgid";
    /**
     * 草稿业务
     */
    private DraftBusiness draftBusiness = new DraftBusiness();

    /**
     * Replaces the DraftBusiness that initDatas uses for its tax main, tax card and org group
     * queries.
     */
    public void setDraftBusiness(DraftBusiness draftBusiness) {
        this.draftBusiness = draftBusiness;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 新建数据后触发
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //页面传入参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs the same initialisation as afterLoadData, so a new bill and a loaded bill are
        // filled by the same rules.
        initDatas(customParams);
    }

    /**
     * 加载数据后触发
     *
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        //页面传入参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        initDatas(customParams);
    }

    /**
     * Embeds the tcct_policy_rules form in panel flexpanelap1. The JSON string goes in as the
     * "ruledata" custom param, which that form parses when it is created and when a tab is
     * selected.
     */
    private void openRulesPage(String ruledata) {

        Map<String, Object> customParams = new HashMap<>();
        customParams.put("ruledata", ruledata);
        PageShowCommon.showForm("flexpanelap1", "tcct_policy_rules", this.getView(), customParams);

    }

    /**
     * 初始化页面
     *
     * @param customParams 页面传入参数
     */
    public void initDatas(Map<String, Object> customParams) {
        // VIEW only redisplays the stored ruledata_tag. EDIT fills or rebuilds the bill. Any other
        // status leaves the page untouched.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status)) {     //打开策略界面
            String ruledata = (String) this.getModel().getValue("ruledata_tag");
            this.openRulesPage(ruledata);
        } else if (OperationStatus.EDIT.equals(status)) {  //编辑界面
            IDataModel dataModel = this.getModel();
            // A missing orgid falls back to "0", so the Long.parseLong calls below get 0 rather
            // than failing on null.
            String orgid = customParams.get(ORGID_KEY) != null ? (String) customParams.get(ORGID_KEY) : "0";// 组织id
            String skssqq = (String) customParams.get("skssqq");// 申报开始时间
            String skssqz = (String) customParams.get("skssqz");// 申报结束时间
            String draftpurpose = (String) customParams.get("draftpurpose");// 草稿用途
            dataModel.setValue("org", orgid); //组织
            dataModel.setValue("startdate", DateUtils.stringToDate2(skssqq)); //开始时间
            dataModel.setValue("enddate", DateUtils.stringToDate2(skssqz));  //结束时间
            // Only Boolean.TRUE forces a rebuild when a saved record exists. A null or the String
            // "true" fails Objects.equals and keeps the saved data.
            Object refresh = customParams.get("refresh");
            DynamicObject policyConfirm = DraftPolicyConfirmService.queryPolicyConfirm(orgid, skssqq, skssqz, draftpurpose);
            String ruledata;
            if (policyConfirm != null && !Objects.equals(refresh, Boolean.TRUE)) {
                // Copies the saved confirmation into the current entity, so its stored
                // ruledata_tag is reused and no queries are made.
                BeanCopyUtils.copyDynamicObject(policyConfirm, this.getModel().getDataEntity());
                ruledata = policyConfirm.getString("ruledata_tag");
            } else {
                if (policyConfirm != null) {
                    // On a forced refresh the rebuilt entity keeps the saved record's id rather
                    // than getting a new one.
                    this.getModel().getDataEntity().set("id", policyConfirm.get("id"));
                }
                BaseResult<DynamicObject> taxMainResult = this.draftBusiness.queryXfsTaxMain(Long.parseLong(orgid));
                // A failed lookup shows the message and returns before ruledata_tag is set or the
                // rules page is opened.
                if (!taxMainResult.getCode().equals(BaseResult.OK)) {
                    this.getView().showErrorNotification(taxMainResult.getMessage());
                    return;
                }
                this.getModel().setValue("registertype", taxMainResult.getData().get("registertype"));//纳税人资格
                this.getModel().setValue("codeandname", taxMainResult.getData().get("codeandname"));//纳税人识别号
                // For the "sjjt" purpose the deadline comes straight from the params. For other
                // purposes it is the xfsperiod of the first tax card returned for the start date.
                if ("sjjt".equals(draftpurpose)) {
                    String deadline = (String) customParams.get("deadline");// 期限
                    this.getModel().setValue("deadline", deadline);//期限
                } else {
                    BaseResult<List<DynamicObject>> taxcardResult = this.draftBusiness.queryUsableTaxCardItem(taxMainResult.getData(), DateUtils.stringToDate2(skssqq), true);
                    if (!taxcardResult.getCode().equals(BaseResult.OK)) {
                        this.getView().showErrorNotification(taxcardResult.getMessage());
                        return;
                    }
                    DynamicObject taxcard = taxcardResult.getData().get(0);
                    this.getModel().setValue("deadline", taxcard.getString("xfsperiod"));//税款所属期类型
                }
                // orgs always starts with the bill's own org. Any group branch org ids are
                // appended after it, in orgrow order.
                TaxResult<DynamicObjectCollection> orgGroup = this.draftBusiness.queryUsableOrgGroup(Long.parseLong(orgid), DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(skssqz));
                //默认申报类型
                String declaretype = "1";
                //组织id列表
                List<Long> orgs = new ArrayList<>(16);
                orgs.add(Long.parseLong(orgid));
                String templatetype;
                // A usable org group switches to summary mode: declaretype "2" and a template name
                // ending in "_hz". For example, purpose "sjjt" with a group gives tcct_sjjt_hz,
                // and without a group gives tcct_sjjt.
                if (orgGroup.isSuccess() && orgGroup.getData().size() > 0) {
                    Object orggroupid = orgGroup.getData().get(0).get("id");
                    this.getModel().setValue("orggroup", orggroupid);//机构分组
                    // Loads the full group record, because summaryway, orgrow and xfsentryentity
                    // are read from it here and in setHznsfa.
                    DynamicObject orgGrop = BusinessDataServiceHelper.loadSingle(orggroupid, "tctb_org_group_latest");
                    declaretype = "2";  // 待汇总
                    this.getModel().setValue("summaryway", orgGrop.getString("summaryway"));//汇总方式
                    this.setHznsfa(orgGrop);
                    // 获取分支机构
                    List<Long> orgList = orgGrop.getDynamicObjectCollection("orgrow").stream()
                            .map(orgRow -> orgRow.getLong("orgid.id"))
                            .collect(Collectors.toList());
                    //组织
                    orgs.addAll(orgList);
                    templatetype = "sjjt".equals(draftpurpose) ? "tcct_sjjt_hz" : "draft_unit_xfs_hz";
                } else {
                    // Without a group, summaryway is fixed to "1" and only the bill's own org is
                    // passed to the rule lookup.
                    this.getModel().setValue("summaryway", "1");//汇总方式
                    //总机构申报
                    declaretype = "1";
                    templatetype = "sjjt".equals(draftpurpose) ? "tcct_sjjt" : "draft_unit_xfs";
                }
                this.getModel().setValue("declaretype", declaretype);
                this.getModel().setValue("draftpurpose", draftpurpose);
                // 模板
                this.getModel().setValue("templatetype", templatetype);
                //构造策略
                Map<TcctRuleTypeEnum, List<DynamicObject>> rules = TcctRuleConfigBussiness.getSharingAndOrgRules(orgs, draftpurpose, TcctRuleTypeEnum.ALL);
                // Serialises the rules of all types for every org in orgs. The rules page looks up
                // its arrays by the TcctRuleTypeEnum toString values.
                ruledata = SerializationUtils.toJsonString(rules);
            }
            //设置策略
            this.getModel().setValue("ruledata_tag", ruledata);
            // Shows the saved or rebuilt rules, so the panel always matches the ruledata_tag just
            // set.
            this.openRulesPage(ruledata);
        }
    }

    /**
     * 设置汇总数据
     *
     * @param orgGrop 分组数据
     */
    private void setHznsfa(DynamicObject orgGrop) {
        DynamicObjectCollection orgrow = orgGrop.getDynamicObjectCollection("orgrow");
        DynamicObjectCollection xfsentryentity = orgGrop.getDynamicObjectCollection("xfsentryentity");
        // Maps each xfsorg id to its xfsbl ratio. On a duplicate org the first ratio wins: rows
        // (100, 0.6) then (100, 0.4) keep 0.6.
        Map<Long, BigDecimal> blMap = xfsentryentity.stream().collect(Collectors.toMap(xfsEntry -> xfsEntry.getLong("xfsorg.id"),
                xfsEntry -> xfsEntry.getBigDecimal("xfsbl"), (oldValue, newValue) -> oldValue));
        IDataModel model = this.getModel();
        // Clears old rows first, so a rebuild replaces the entry rather than appending to it.
        model.deleteEntryData("orgentryentity");
        // Rows are created and filled between beginInit and endInit, and the grid is redrawn by
        // updateView only after endInit.
        model.beginInit();
        for (DynamicObject row : orgrow) {
            int i = model.createNewEntryRow("orgentryentity");
            Long orgid = row.getLong("orgid.id");
            model.setValue("orgid", orgid, i);
            model.setValue("levelname", row.get("levelname"), i);
            model.setValue("level", row.get("level"), i);
            model.setValue("declaration", row.get("declaration"), i);
            // A branch org with no ratio row in xfsentryentity gets an fpbl of zero.
            model.setValue("fpbl", blMap.getOrDefault(orgid, BigDecimal.ZERO), i);
        }
        model.endInit();
        this.getView().updateView("orgentryentity");
    }
}

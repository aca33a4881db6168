/*
 * Shows the rules passed by the parent bill as the JSON string "ruledata", split by rule type into
 * a sale grid and a wgkc grid on separate tabs. The sale grid is filled at creation. Each tab is
 * filled on its first selection, and a page cache key "loadtb-<tabKey>" records that this has been
 * done. Clicking a rule cell checks query permission for the parent bill's org, then opens that
 * rule's form read-only in a new main tab.
 */
package kd.taxc.tcct.formplugin.draft;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcct.common.enums.TcctRuleTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 策略规则详情界面插件
 */
public class TcctPolicyRulesPlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener {
    /**
     * The two tab keys are matched in tabSelected, and each selects its grid, rule type and rule
     * field.
     */
    private static final String SALE_RULE_TAB = "saleruletab";
    private static final String WGKC_RULE_TAB = "wgkcrulelab";

    @Override
    public void registerListener(EventObject e) {
        // Registers the tab listener and the hyperlink listener on both grids; tabSelected and
        // hyperLinkClick depend on them.
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);

        EntryGrid saleentity = this.getControl("saleentity");
        EntryGrid wgkcentity = this.getControl("wgkcentity");
        saleentity.addHyperClickListener(this);
        wgkcentity.addHyperClickListener(this);
    }

    /**
     * 新建数据后触发
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //页面传入参数
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String datas = (String) params.get("ruledata");
        // A blank ruledata leaves both grids empty.
        if (StringUtils.isNotBlank(datas)) {
            JSONObject ruledata = JSONObject.parseObject(datas);
            // The sale grid is filled here without setting its cache flag, so the first selection
            // of the sale tab reloads it. loadRules clears the grid first, so rows are not
            // duplicated.
            loadRules(ruledata, "saleentity", TcctRuleTypeEnum.SALE.toString(), "salerule");
        }
    }

    /**
     * 页签选中事件
     *
     * @param evt tab
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();

        // Skips empty keys and tabs already marked as loaded, so each tab is parsed at most once
        // per page.
        if (StringUtils.isEmpty(tabKey) || this.isLoaded(tabKey)) {
            return;
        }
        // The flag is written before the ruledata check, so a tab counts as loaded even when there
        // is no data to load.
        String flag = String.format("loadtb-%s", tabKey);
        this.getPageCache().put(flag, tabKey);
        //页面传入参数
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String datas = (String) params.get("ruledata");
        if (StringUtil.isNotBlank(datas)) {
            JSONObject ruledata = JSON.parseObject(datas);
            // Tab keys other than the two rule tabs are marked as loaded but fill nothing.
            switch (tabKey) {
                case SALE_RULE_TAB:
                    loadRules(ruledata, "saleentity", TcctRuleTypeEnum.SALE.toString(), "salerule");
                    break;
                case WGKC_RULE_TAB:
                    loadRules(ruledata, "wgkcentity", TcctRuleTypeEnum.WGKC.toString(), "wgkcrule");
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Reads the JSON array stored under the rule type name. Each element's id goes into
     * ruleFieldKey, and any ysxfp id goes into the sale or wgck base column. The column is chosen
     * by whether ruleFieldKey is "salerule".
     */
    private void loadRules(JSONObject ruledata, String entryentity, String typename, String ruleFieldKey) {
        JSONArray rules = ruledata.getJSONArray(typename);
        this.getModel().deleteEntryData(entryentity);
        this.getModel().beginInit();
        int row;
        for (int i = 0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            row = this.getModel().createNewEntryRow(entryentity);
            this.getModel().setValue(ruleFieldKey, rule.get("id"), row);//策略视图名称
            JSONObject ysxfp = rule.getJSONObject("ysxfp");
            if (null != ysxfp) {
                if ("salerule".equals(ruleFieldKey)) {
                    this.getModel().setValue("saleysxfpbase", ysxfp.get("id"), row);
                } else {
                    this.getModel().setValue("wgckysxfpbase", ysxfp.get("id"), row);
                }
            }
        }
        this.getView().updateView(entryentity);
        this.getModel().endInit();
    }

    /**
     * tab页中的表格是否加载
     *
     * @param tabKey tabKey
     * @return 已加载
     */
    private boolean isLoaded(String tabKey) {
        // The key format must match the one written in tabSelected, or every tab would reload on
        // each selection.
        return null != this.getPageCache().get(String.format("loadtb-%s", tabKey));
    }

    /**
     * 超链接点击
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The grid's key identifies which grid was clicked, and the clicked field decides which
        // rule form opens.
        String key  = ((Control)evt.getSource()).getKey();

        EntryGrid itemsEntity = this.getControl(key);
        String fieldName = evt.getFieldName();
        DynamicObject entryObj = (DynamicObject)itemsEntity.getModel().getValue(fieldName);

        HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgs("tcct", "tcct_accessconfig",
                "47150e89000000ac");
        // The org id comes from the parent bill page's custom params, the same "orgid" the bill
        // itself used.
        String orgid = (String) this.getView().getParentView().getFormShowParameter().getCustomParams().get("orgid");
        // Access is granted with permission on all orgs, or when the permitted set contains the
        // bill's org; otherwise an error is shown and nothing opens.
        if(!(allPermOrgs.hasAllOrgPerm()||allPermOrgs.getHasPermOrgs().contains(Long.parseLong(orgid)))){
            this.getView().showErrorNotification(ResManager.loadKDString("没有“申报项规则配置”的查询权限，请联系管理员。","TcctPolicyRulesPlugin_1","taxc-tcct",new Object[0]));
            return;
        }
        Long ruleid = entryObj.getLong("id");
        BaseShowParameter showParameter = new BaseShowParameter();
        // "salerule" opens tcct_sbxrule, and any other field opens tcct_wgkcrule.
        String formId = "salerule".equals(fieldName)?"tcct_sbxrule":"tcct_wgkcrule";
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setPkId(ruleid);
        // Marks the opened rule form with the "draftfirststep" page source.
        showParameter.getCustomParams().put("pagesource","draftfirststep");
        this.getView().showForm(showParameter);
    }


}

/*
 * Drives the rule detail bill form. loadData can swap in an entity deserialized from the
 * "ruledetail" parameter, and afterBindData sets the buttons, group and rule type from parameters
 * and parent-cache flags. F7 selection, property changes, operations and closed callbacks go to
 * RuleTemplateMultiSupportBusiness with a RuleTemplateDto that getRuletemplatedao builds from a
 * field key. The saverule operation persists the rule through RuleTemplateService.
 */
package kd.taxc.tcct.formplugin.rule;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.business.ruletemplate.RuleTemplateMultiSupportBusiness;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.dto.RuleTemplateDto;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tcct.business.setting.service.TcctRuleConfigService;
import kd.taxc.tcct.common.setting.TcctAccessconfigConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 规则详情页抽象类
 */
public class AbstractTcctRuleConfigPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, BasedataFuzzySearchListener {

    /**
     * Keys that the parent view puts in its page cache to ask for a public rule (TBL_SHARE) or a
     * private one (TBL_PRIUSE); the value ONE switches the flag on.
     */
    private static final String TBL_SHARE = "tblshare";
    private static final String TBL_PRIUSE = "tblpriuse";
    private static final String RULE_TYPE = "ruletype";
    private static final String ONE = "1";

    @Override
    public void registerListener(EventObject e) {
        // Only the org and table fields get this plugin as their F7 listener, so beforeF7Select
        // runs just for those two fields.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit table = this.getControl("table");
        table.addBeforeF7SelectListener(this);
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
        //获取RuleDetail
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // An empty default means a missing parameter leaves the normal load result in place.
        String ruledetail = (String) customParams.getOrDefault("ruledetail", "");
        if (StringUtils.isNotBlank(ruledetail)) {
            // The model's entity name serves both as the target type for deserialization and as
            // the form id for the code rule.
            String formId = ((BillModel) e.getSource()).getDataEntityType().getName();

            DynamicObject obj = DynamicObjectUtils.serializeToDataEntity(ruledetail, formId);
            String operateSource = (String) customParams.getOrDefault("operateSource", "");
            //从tpo_rule进入且为复制时，按编码规则重新生成编码，并设为私有规则
            if ("tpo_rule".equals(operateSource)) {
                Boolean iscopy = (Boolean) customParams.getOrDefault("iscopy", Boolean.FALSE);//是否复制
                if (iscopy) {
                    // The copy gets a new code-rule number based on its own org id, so it does not
                    // keep the source rule's number.
                    String number = CodeRuleServiceHelper.getNumber(formId, obj, obj.getString("org.id"));
                    obj.set("number", number);
                    obj.set(RULE_TYPE, "private");
                }
            }
            e.setDataEntity(obj);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Template handling runs for every F7 field, using the DTO resolved from the field name,
        // before the org filter is built.
        RuleTemplateMultiSupportBusiness.setRuleConfig(evt, this.getModel(), this.getView(), getRuletemplatedao(name));

        QFilter qFilter = null;
        // Only the org field gets a permission filter; the table field passes with a null qFilter
        // and gets no extra filter.
        if (StringUtils.equalsIgnoreCase(name, "org")) {
            //只能选择有权限的组织
            List<Long> orgList = TcctRuleConfigService.queryTaxcOrgIdWithPerm(this.getView());
            qFilter = new QFilter("id", "in", orgList);
        }
        // The same filter is added to the tree and the list filters, so both panes of the picker
        // show only permitted organizations.
        if (ObjectUtils.isNotEmpty(qFilter)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 新增系统规则时隐藏保存按钮，否则隐藏保存规则按钮
        String operation = (String) customParams.get("operateType");
        if ("addSysRule".equals(operation)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"saverule"});
        }

        // groupId becomes -1 when the parameter is absent or empty; otherwise its text form is
        // parsed as a long.
        Long groupId = customParams.containsKey("groupId") && ObjectUtils.isNotEmpty(customParams.get("groupId")) ? Long.parseLong(customParams.get("groupId").toString()) : -1L;
        this.getModel().setValue("group", groupId);
        // 判断公有规则与私有规则
        if (StringUtils.equalsIgnoreCase(this.getView().getParentView().getPageCache().get(TBL_SHARE), ONE)) {
            this.getModel().setValue(RULE_TYPE, "public");
            this.getView().getParentView().getPageCache().remove(TBL_SHARE);
        }
        if (StringUtils.equalsIgnoreCase(this.getView().getParentView().getPageCache().get(TBL_PRIUSE), ONE)) {
            this.getModel().setValue(RULE_TYPE, "private");
            this.getView().getParentView().getPageCache().remove(TBL_PRIUSE);
        }
        // Resets the dirty state so the values set above do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        RuleTemplateMultiSupportBusiness.propertyChanged(e, this.getRuletemplatedao(e.getProperty().getName()), this.getView());

        String name = e.getProperty().getName();
        if (StringUtils.equalsIgnoreCase("ysxfp", name)) {
            // Reads the tax points linked to the selected ysxfp entries. When there are none,
            // taxpoint is cleared and the rest of the method is skipped.
            DynamicObjectCollection dynamicObjects = getModel().getDataEntity().getDynamicObjectCollection("ysxfp.taxpoint");
            if (ObjectUtils.isEmpty(dynamicObjects)) {
                getModel().setValue("taxpoint", null);
                return;
            }

            // The ids keep the order in which the entries were selected.
            List<Long> taxpointList = dynamicObjects.stream()
                    .map(o -> o.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
            Long taxPointId = -1L;

            // TAXPOINT_SCXS takes priority over the order. For example, the ids [7, TAXPOINT_SCXS]
            // give TAXPOINT_SCXS, while [7, 9] give 7. The -1 start value is always overwritten.
            if (taxpointList.contains(TcctAccessconfigConstant.TAXPOINT_SCXS)) {
                taxPointId = TcctAccessconfigConstant.TAXPOINT_SCXS;
            } else {
                taxPointId = taxpointList.get(0);
            }

            getModel().setValue("taxpoint", taxPointId);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Donothing operations are passed on, and their operate key is used to look up the
        // template field.
        if (args.getSource() instanceof Donothing) {
            RuleTemplateDto ruletemplatedao = getRuletemplatedao(((Donothing) args.getSource()).getOperateKey());
            // An empty suffix means the key did not start with any template field, so the template
            // logic is skipped.
            if (!ObjectUtils.isEmpty(ruletemplatedao) && !"".equals(ruletemplatedao.getSuffix())) {
                RuleTemplateMultiSupportBusiness.beforeDoOperation(args, this.getView(), ruletemplatedao, this);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("saverule".equals(operateKey)) {
            // Passing true to getDataEntity asks for the full data entity, which is saved together
            // with the form's custom parameters.
            DynamicObject ruleObject = getModel().getDataEntity(true);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            RuleTemplateService.saveRule(ruleObject, customParams);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractTcctRuleConfigPlugin_0", "taxc-tcct", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The callback's action id is resolved like an operate key, so only actions named
        // field-plus-suffix reach the template logic.
        RuleTemplateDto ruletemplatedao = getRuletemplatedao(evt.getActionId());
        if (!ObjectUtils.isEmpty(ruletemplatedao) && !"".equals(ruletemplatedao.getSuffix())) {
            RuleTemplateMultiSupportBusiness.closedCallBack(evt, this.getView(), ruletemplatedao);
        }
    }

    /**
     * Strips the first entry of getAllFields that prefixes the key and builds a DTO from what is
     * left. For example, a key made of a field name followed by "2" yields suffix "2". Because the
     * first match wins, list order decides the outcome when one field name is a prefix of another.
     * A null, empty or unmatched key gives a DTO built with "".
     */
    public RuleTemplateDto getRuletemplatedao(String suffix) {
        RuleTemplateDto ruleTemplate = new RuleTemplateDto("");
        if (StringUtils.isNotEmpty(suffix)) {
            List<String> allFields = ruleTemplate.getAllFields();
            for (String field : allFields) {
                if (suffix.startsWith(field)) {
                    suffix = suffix.substring(field.length(), suffix.length());
                    ruleTemplate = new RuleTemplateDto(suffix);
                    break;
                }
            }
        }
        return ruleTemplate;
    }

    public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {
        // Clearing the query data leaves the fuzzy search with no suggestions.
        basedataFuzzySearchEvent.getQueryData().clear();
    }
}

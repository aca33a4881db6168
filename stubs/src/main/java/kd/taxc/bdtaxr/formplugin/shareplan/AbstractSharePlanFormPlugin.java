// Stand-in for the base tax library's share-plan editor (a dynamic form): a list of plan cards
// on the left, the selected plan on the right. The app's plug-in names the stored plan entity
// and loads the plans; this base shows, adds, saves and deletes them.
//
// The form's data:
//   - planentity: one card row per plan: "id" (the stored plan's id, 0 while unsaved) and, for
//     each stored field -> card field of planFieldMap, the card field ("number" -> "cardnumber",
//     "name" -> "carname" here, the app adds its own in initData);
//   - the header fields named by planFieldMap's keys (number, name...): the selected plan;
//   - ruleentity (field "rule") and orgentity (field "org"): the selected plan's rules and orgs.
// Page cache: "selectRow" (the selected card, -1 when none), "cardchanged" ("true" once the
// selected plan was edited), and "oldRow"/"newRow" while a card switch awaits its confirm
// "cardSwitch" (handled by the app's confirmCallBack).
//
// Operations (the form's toolbar): planadd adds an unsaved card and selects it, plandel deletes
// the selected plan, save stores the selected plan through the plan entity's save operation
// (cancelled, with the operation's messages, when it fails), ruleadd / orgadd add a rule / org
// row. F7s on "rule" and "org" go to setRuleFilter / setOrgFilter.
//
// Stand-in entry points for the caller (tests, example), acting as the user would:
//   plugin.switchCard(int row)    clicks a card in the plan list (asks "cardSwitch" first when
//                                 the selected plan was edited)
//   plugin.getPlanList()          the plan list as shown: one map per card, keyed by getFieldNames()
package kd.taxc.bdtaxr.formplugin.shareplan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractSharePlanFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    public static final String PLANENTITY = "planentity";
    public static final String RULEENTITY = "ruleentity";
    public static final String ORGENTITY = "orgentity";

    /** Stored plan field -> card field on planentity. */
    protected Map<String, String> planFieldMap = new LinkedHashMap<>();

    private final List<Map<String, Object>> planList = new ArrayList<>();

    /** The stored plans to show. */
    protected abstract DynamicObject[] loadPlanDatas();

    /** One stored plan with its rules and orgs, or null. */
    protected abstract DynamicObject loadPlanData(Long id);

    /** The stored plan entity. */
    protected abstract String getSharePlanEntityName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String key : new String[]{"rule", "org"}) {
            Control control = getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
        fillCards(loadPlanDatas());
    }

    /** Sets up planFieldMap; an app adds its own stored field -> card field pairs after super. */
    protected void initData() {
        planFieldMap.put("number", "cardnumber");
        planFieldMap.put("name", "carname");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("rule".equals(name)) {
            setRuleFilter(evt);
        } else if ("org".equals(name)) {
            setOrgFilter(evt);
        }
    }

    /** Filters of the rule picker; none in the base. */
    protected void setRuleFilter(BeforeF7SelectEvent evt) {
    }

    /** Filters of the org picker; none in the base. */
    protected void setOrgFilter(BeforeF7SelectEvent evt) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        int selected = getSelectRows();
        if (selected < 0) {
            return;
        }
        getPageCache().put("cardchanged", "true");
        String key = e.getProperty().getName();
        String cardField = planFieldMap.get(key);
        if (cardField != null && selected < getModel().getEntryRowCount(PLANENTITY)) {
            getModel().getEntryEntity(PLANENTITY).get(selected).set(cardField, getModel().getValue(key));
            refreshPlanList();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        String opKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(opKey)) {
            if (!savePlan()) {
                args.setCancel(true);
            }
        } else if ("plandel".equals(opKey)) {
            deletePlan();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if ("planadd".equals(opKey)) {
            planAdd(args);
        } else if ("ruleadd".equals(opKey)) {
            getModel().createNewEntryRow(RULEENTITY);
        } else if ("orgadd".equals(opKey)) {
            getModel().createNewEntryRow(ORGENTITY);
        }
    }

    /** Adds an unsaved plan card and selects it. */
    protected void planAdd(AfterDoOperationEventArgs args) {
        DynamicObject card = getModel().getEntryEntity(PLANENTITY).addNew();
        card.set("id", 0L);
        int row = getModel().getEntryRowCount(PLANENTITY) - 1;
        refreshPlanList();
        showCard(row);
    }

    /** Shows or hides what depends on there being plans; the base shows the selected plan's entries. */
    protected void setVisible() {
        boolean any = getModel().getEntryRowCount(PLANENTITY) > 0;
        getView().setVisible(any, RULEENTITY, ORGENTITY);
    }

    /** Called once the plan list and the selected card were (re)set; startRowIndex is the selected card. */
    protected void afterRestPlanName(Integer startRowIndex) {
    }

    /** Selects the card: shows its plan unless it is already the selected one. */
    public void selectListRow(int row) {
        if (row == getSelectRows()) {
            getModel().setEntryCurrentRowIndex(PLANENTITY, row);
            return;
        }
        showCard(row);
    }

    /** The selected card's row, -1 when none. */
    public int getSelectRows() {
        String row = getPageCache().get("selectRow");
        return row == null ? -1 : Integer.parseInt(row);
    }

    /** Types of the plan list's columns, in getFieldNames order. */
    public DataType[] getDataTypes() {
        return new DataType[]{DataType.IntegerType, DataType.StringType, DataType.StringType};
    }

    /** Names of the plan list's columns. */
    public String[] getFieldNames() {
        return new String[]{"index", "number", "name"};
    }

    /** Adds one value array per card (getFieldNames order) for the first entryRowCount cards. */
    public void buildCollection(int entryRowCount, Collection<Object[]> coll) {
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject card = getModel().getEntryEntity(PLANENTITY).get(i);
            coll.add(new Object[]{i, card.getString(planFieldMap.get("number")), card.getString(planFieldMap.get("name"))});
        }
    }

    /** Filters of a search in the plan list; a plan matching any of them is listed. */
    public List<QFilter> getSerchQFilterList(String searchText) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("number", "like", "%" + searchText + "%"));
        filters.add(new QFilter("name", "like", "%" + searchText + "%"));
        return filters;
    }

    // ---- stand-in entry points ----

    /** A click on a card of the plan list. */
    public void switchCard(int newRow) {
        int oldRow = getSelectRows();
        if (newRow == oldRow) {
            return;
        }
        if ("true".equals(getPageCache().get("cardchanged")) && oldRow >= 0) {
            getPageCache().put("oldRow", String.valueOf(oldRow));
            getPageCache().put("newRow", String.valueOf(newRow));
            getView().showConfirm("当前方案已修改，切换后将不保存修改，是否继续？", MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("cardSwitch", this));
            return;
        }
        showCard(newRow);
    }

    /** The plan list as shown. */
    public List<Map<String, Object>> getPlanList() {
        return planList;
    }

    // ---- the base's work ----

    private void fillCards(DynamicObject[] plans) {
        IDataModel model = getModel();
        model.deleteEntryData(PLANENTITY);
        DynamicObjectCollection cards = model.getEntryEntity(PLANENTITY);
        if (plans != null) {
            for (DynamicObject plan : plans) {
                DynamicObject card = cards.addNew();
                card.set("id", plan.getLong("id"));
                for (Map.Entry<String, String> field : planFieldMap.entrySet()) {
                    card.set(field.getValue(), plan.get(field.getKey()));
                }
            }
        }
        getPageCache().put("selectRow", "-1");
        refreshPlanList();
        if (cards.isEmpty()) {
            clearCard();
            setVisible();
            afterRestPlanName(-1);
        } else {
            showCard(0);
        }
    }

    private void refreshPlanList() {
        String[] names = getFieldNames();
        if (getDataTypes().length != names.length) {
            throw new IllegalStateException("plan list: " + names.length + " columns, " + getDataTypes().length + " types");
        }
        List<Object[]> values = new ArrayList<>();
        buildCollection(getModel().getEntryRowCount(PLANENTITY), values);
        planList.clear();
        for (Object[] value : values) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                row.put(names[i], value[i]);
            }
            planList.add(row);
        }
    }

    /** Shows the card's plan: header from the card, rules and orgs from the stored plan. */
    private void showCard(int row) {
        IDataModel model = getModel();
        DynamicObject card = model.getEntryEntity(PLANENTITY).get(row);
        DynamicObject plan = card.getLong("id") == 0L ? null : loadPlanData(card.getLong("id"));
        model.beginInit();
        try {
            for (Map.Entry<String, String> field : planFieldMap.entrySet()) {
                model.setValue(field.getKey(), headerValue(field.getKey(), card.get(field.getValue())));
            }
            model.deleteEntryData(RULEENTITY);
            model.deleteEntryData(ORGENTITY);
            if (plan != null) {
                for (DynamicObject rule : plan.getDynamicObjectCollection(RULEENTITY)) {
                    model.getEntryEntity(RULEENTITY).addNew().set("rule", rule.get("rule"));
                }
                for (DynamicObject org : plan.getDynamicObjectCollection(ORGENTITY)) {
                    model.getEntryEntity(ORGENTITY).addNew().set("org", org.get("org"));
                }
            }
        } finally {
            model.endInit();
        }
        model.setEntryCurrentRowIndex(PLANENTITY, row);
        getPageCache().put("selectRow", String.valueOf(row));
        getPageCache().remove("cardchanged");
        refreshPlanList();
        setVisible();
        afterRestPlanName(row);
    }

    private void clearCard() {
        IDataModel model = getModel();
        model.beginInit();
        try {
            for (String key : planFieldMap.keySet()) {
                model.setValue(key, null);
            }
            model.deleteEntryData(RULEENTITY);
            model.deleteEntryData(ORGENTITY);
        } finally {
            model.endInit();
        }
        getPageCache().remove("cardchanged");
    }

    /** Stores the selected plan; false (with the messages shown) when its save operation fails. */
    private boolean savePlan() {
        int row = getSelectRows();
        if (row < 0) {
            return true;
        }
        IDataModel model = getModel();
        DynamicObject card = model.getEntryEntity(PLANENTITY).get(row);
        long id = card.getLong("id");
        DynamicObject plan = id == 0L ? null : loadPlanData(id);
        if (plan == null) {
            plan = BusinessDataServiceHelper.newDynamicObject(getSharePlanEntityName());
            plan.set("id", ID.genLongId());
        }
        for (String key : planFieldMap.keySet()) {
            plan.set(key, model.getValue(key));
        }
        DynamicObjectCollection rules = plan.getDynamicObjectCollection(RULEENTITY);
        rules.clear();
        for (DynamicObject rule : model.getEntryEntity(RULEENTITY)) {
            if (rule.get("rule") != null) {
                rules.addNew().set("rule", rule.get("rule"));
            }
        }
        DynamicObjectCollection orgs = plan.getDynamicObjectCollection(ORGENTITY);
        orgs.clear();
        for (DynamicObject org : model.getEntryEntity(ORGENTITY)) {
            if (org.get("org") != null) {
                orgs.addNew().set("org", org.get("org"));
            }
        }
        OperationResult result = SaveServiceHelper.saveOperate(getSharePlanEntityName(), new DynamicObject[]{plan},
                OperateOption.create());
        if (!result.isSuccess()) {
            getView().showOperationResult(result);
            return false;
        }
        card.set("id", plan.getLong("id"));
        for (Map.Entry<String, String> field : planFieldMap.entrySet()) {
            card.set(field.getValue(), model.getValue(field.getKey()));
        }
        getPageCache().remove("cardchanged");
        refreshPlanList();
        afterRestPlanName(row);
        return true;
    }

    /** Deletes the selected plan from the store and its card from the list; the header keeps its values. */
    private void deletePlan() {
        int row = getSelectRows();
        if (row < 0) {
            return;
        }
        long id = getModel().getEntryEntity(PLANENTITY).get(row).getLong("id");
        if (id != 0L) {
            DeleteServiceHelper.delete(getSharePlanEntityName(), new Object[]{id});
        }
        getModel().deleteEntryRow(PLANENTITY, row);
        getPageCache().put("selectRow", "-1");
        getModel().deleteEntryData(RULEENTITY);
        getModel().deleteEntryData(ORGENTITY);
        refreshPlanList();
        setVisible();
    }

    private static Object headerValue(String key, Object value) {
        return "name".equals(key) && value instanceof String ? new OrmLocaleValue((String) value) : value;
    }
}

/*
 * Configures tax share plans on top of a shared share-plan form. It limits the pickers for the
 * creating org, rules and orgs, and asks before a change of creating org clears the plan's rule
 * and org entries. It also restores a stored plan when a card switch is confirmed, checks saves
 * and logs delete and save operations. The page cache links these steps. A "true"/"false" flag
 * tells propertyChanged whether to prompt, and it is switched off whenever createorg is set by
 * code. A second key keeps the previous createorg id so a rejected change can be rolled back.
 */
package kd.taxc.tcct.formplugin.shareplan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.taxc.bdtaxr.common.db.DynamicObjectCollectionUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin;
import kd.taxc.tcct.business.org.TcctTaxOrgCommonHelper;
import kd.taxc.tcct.business.setting.TcctSharePlanBussiness;
import kd.taxc.tcct.common.enums.TcctSharingPlanOperateEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 方案配置
 */
public class TcctSharePlanPlugin extends AbstractSharePlanFormPlugin {

    /**
     * Page-cache key for the prompt flag. propertyChanged asks for confirmation only when it reads
     * "true", so code that sets createorg itself writes "false" first to avoid prompting on its
     * own change.
     */
    private static final String CREATEPLAN = "createplan";
    /**
     * Page-cache key for the previous createorg id as text, or an empty string when there was
     * none. confirmCallBack reads it back on a rejection, and it also names the plan-entry field
     * that receives the serialized stored plan.
     */
    private static final String OLDDATA = "olddata";
    /**
     * Callback id that confirmCallBack compares against; a dialog with this id is not raised
     * anywhere in this class.
     */
    private static final String CARDSWITCH = "cardSwitch";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin is what routes createorg lookups into beforeF7Select below.
        BasedataEdit createorg = this.getControl("createorg");
        createorg.addBeforeF7SelectListener(this);
    }

    @Override
    protected void planAdd(AfterDoOperationEventArgs args) {
        // Turns the prompt off while the base class adds the plan, so any createorg value set
        // during the add does not raise the clear-entries dialog. It is turned back on afterwards
        // so that later user edits do prompt.
        this.getPageCache().put(CREATEPLAN, "false");
        super.planAdd(args);
        this.getPageCache().put(CREATEPLAN, "true");
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        // Restricts the createorg lookup to the tax org ids that the helper returns for this
        // view's permissions.
        if (StringUtil.equalsIgnoreCase(event.getProperty().getName(), "createorg")) {
            List<Long> ids = TcctTaxOrgCommonHelper.queryTaxcOrgIdWithPerm(getView());
            QFilter idQFilter = new QFilter("id", "in", ids);
            event.getCustomQFilters().add(idQFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("createorg".equals(key)) {
            // The new createorg value is already in the model here; the dialog only decides
            // whether it stays or is rolled back.
            String createplan = this.getPageCache().get(CREATEPLAN);
            if ("true".equals(createplan)) {
                Object oldValue = e.getChangeSet()[0].getOldValue();
                if (null == oldValue) {
                    // An empty string is stored so the rollback in confirmCallBack has something
                    // to set back when the field was blank.
                    this.getPageCache().put(OLDDATA, "");
                } else {
                    this.getPageCache().put(OLDDATA, ((DynamicObject) oldValue).getString("id"));
                }
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
                showConfirmCallBack(confirmCallBacks);
            }
        }
    }

    /**
     * 已有共享规则或共享组织时，确认是否清空后修改创建组织
     *
     * @param confirmCallBacks
     */
    protected void showConfirmCallBack(ConfirmCallBackListener confirmCallBacks) {
        // Counts only rows whose rule or org reference is filled, so blank rows do not trigger the
        // dialog. For example, one blank rule row and no org rows gives 0 and 0, so the new
        // createorg simply stays.
        DynamicObjectCollection ruleEntity = this.getModel().getEntryEntity("ruleentity");
        long ruleCount = ruleEntity.stream().filter(r -> null != r.getDynamicObject("rule")).count();
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentity");
        long orgCount = orgEntity.stream().filter(r -> null != r.getDynamicObject("org")).count();
        if (ruleCount != 0L || orgCount != 0L) {
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "TcctSharePlanPlugin_0", "taxc-tcct"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TcctSharePlanPlugin_1", "taxc-tcct"));
            MessageBoxOptions options = MessageBoxOptions.YesNo;
            String msg = String.format(ResManager.loadKDString("修改%s将清空共享规则及共享组织，您确定要修改吗？", "TcctSharePlanPlugin_2", "taxc-tcct"), ResManager.loadKDString("创建组织", "TcctSharePlanPlugin_3", "taxc-tcct"));
            this.getView().showConfirm(msg, "",
                    options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        // Handles the createorg prompt raised by propertyChanged. Yes clears both entries and runs
        // the ruleadd and orgadd operations. Any other answer writes the saved old id back into
        // createorg.
        if (StringUtil.equalsIgnoreCase(fieldKey, "createorg")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getModel().deleteEntryData("ruleentity");
                this.getModel().deleteEntryData("orgentity");
                this.getView().invokeOperation("ruleadd");
                this.getView().invokeOperation("orgadd");
                DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
                if (null == createorg) {
                    return;
                }
                this.getModel().beginInit();
                this.getModel().endInit();
            } else {
                // The flag is switched off around this setValue so that restoring the old value
                // does not fire a second prompt. It is switched back on afterwards.
                this.getPageCache().put(CREATEPLAN, "false");
                this.getModel().setValue("createorg", this.getPageCache().get(OLDDATA));
                this.getPageCache().put(CREATEPLAN, "true");
            }
        }
        // A confirmed card switch leaves the flag off, and nothing in this method turns it on
        // again.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) && StringUtil.equalsIgnoreCase(fieldKey, CARDSWITCH)) {
            this.getPageCache().put(CREATEPLAN, "false");
        }
        // Every callback except the card switch, including the createorg one, is also passed to
        // the base class.
        if (!StringUtil.equalsIgnoreCase(fieldKey, CARDSWITCH)) {
            super.confirmCallBack(messageBoxClosedEvent);
        } else if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // The oldRow and newRow cache entries are not written in this class. Both are parsed
            // as integer row indexes into planentity.
            String oldRow = this.getPageCache().get("oldRow");
            DynamicObjectCollection collection = this.getModel().getEntryEntity("planentity");
            DynamicObject oldObject = collection.get(Integer.parseInt(oldRow));
            DynamicObject planRow = this.loadPlanData(oldObject.getLong("id"));
            // When no stored plan is found for the row's id, the row is removed instead of
            // reloaded.
            if (null == planRow) {
                this.getModel().deleteEntryRow("planentity", Integer.parseInt(oldRow));
            } else {
                // Only rules that are set and whose enable flag is "1" are carried back. Orgs are
                // taken from every stored org row.
                List<String> ruleList = planRow.getDynamicObjectCollection("ruleentity").stream().filter(r -> null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable"))).map(o -> o.getString("rule.id")).collect(Collectors.toList());
                List<String> orgList = planRow.getDynamicObjectCollection("orgentity").stream().map(o -> o.getString("org.id")).collect(Collectors.toList());
                // Keeps a serialized snapshot of the stored plan on the row, built with the
                // metadata of getSharePlanEntityName.
                oldObject.set(OLDDATA, DynamicObjectSerializeUtil.serialize(new Object[]{planRow}, EntityMetadataCache.getDataEntityType(getSharePlanEntityName())));
                // planFieldMap pairs stored field keys with card field keys. For example, the
                // createorg value is copied into cardcreateorg through the pair added in initData.
                Iterator entryIterator = planFieldMap.entrySet().iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) entryIterator.next();
                    oldObject.set(entry.getValue(), planRow.get(entry.getKey()));
                }
                // Makes oldRow the current plan row before its rule and org entries are cleared
                // and rebuilt from the stored lists.
                this.getModel().setEntryCurrentRowIndex("planentity", Integer.parseInt(oldRow));
                this.getModel().deleteEntryData("ruleentity");
                ruleList.stream().forEach(o -> {
                    int subRowIndex = this.getModel().createNewEntryRow("ruleentity");
                    this.getModel().setValue("rule", Long.valueOf(o), subRowIndex);
                });
                this.getModel().deleteEntryData("orgentity");
                orgList.stream().forEach(o -> {
                    int subRowIndex = this.getModel().createNewEntryRow("orgentity");
                    this.getModel().setValue("org", Long.valueOf(o), subRowIndex);
                });
                this.getView().updateView("planentity");
            }
            // After a confirmed switch, newRow is selected. If the user declines, the selection
            // goes back to oldRow.
            this.selectListRow(Integer.parseInt(this.getPageCache().get("newRow")));
        } else {
            this.selectListRow(Integer.parseInt(this.getPageCache().get("oldRow")));
        }
    }

    @Override
    protected void setRuleFilter(BeforeF7SelectEvent event) {
        super.setRuleFilter(event);

        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("createorg");
        // Rules cannot be picked until a creating org is chosen; the lookup is cancelled with a
        // message.
        if (ObjectUtils.isEmpty(dynamicObject)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "TcctSharePlanPlugin_4", "taxc-tcct"));
            event.setCancel(true);
            return;
        }
        DynamicObjectCollection rules = this.getModel().getEntryEntity("ruleentity");
        // Collects rule ids already in the entry, counting only rows that have a primary key and a
        // rule. These are excluded below so a rule cannot be picked twice.
        Set<Object> ids = rules.stream().filter(object -> object.getPkValue() != null && object.getDynamicObject("rule") != null).map(o -> o.getDynamicObject("rule").get("id")).collect(Collectors.toSet());
        // The picker shows only rules that belong to the creating org, have ruletype "public",
        // have enable "1" and are not in the collected set.
        QFilter orgFilter = new QFilter("org", "=", dynamicObject.getLong("id"));
        QFilter ruletypeFilter = new QFilter("ruletype", "=", "public");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter notInidsFilter = new QFilter("id", "not in", ids);
        event.getCustomQFilters().add(orgFilter);
        event.getCustomQFilters().add(ruletypeFilter);
        event.getCustomQFilters().add(enableFilter);
        event.getCustomQFilters().add(notInidsFilter);


        ((ListShowParameter) event.getFormShowParameter()).setShowApproved(false);
    }


    /**
     * Builds the org picker filter. Any custom filters already on the event are cleared first,
     * then the subordinate orgs of createorg are allowed. Orgs already shared by any plan row are
     * removed, and the result is limited to tax orgs the user may add.
     */
    protected void setOrgFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("createorg");
        if (ObjectUtils.isEmpty(dynamicObject)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "TcctSharePlanPlugin_4", "taxc-tcct"));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        List<Long> orgList = new ArrayList<>();
        orgList.add(Long.valueOf(dynamicObject.getLong("id")));
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), orgList, true);
        beforeF7SelectEvent.getCustomQFilters().clear();
        beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", subOrgIds));
        List<Long> taxOrg = TcctTaxOrgCommonHelper.queryTaxcOrgIdWithAddPerm(getView());
        HashSet<Object> ids = new HashSet<>();
        DynamicObjectCollection allPlan = this.getModel().getEntryEntity("planentity");
        // Gathers org ids from the orgentity of every plan row, so an org used in any plan is
        // hidden. The "not in" filter is added only when that set is non-empty.
        List<DynamicObject> filterAllPlan = allPlan.stream().collect(Collectors.toList());
        filterAllPlan.forEach(plan -> {
            ids.addAll(DynamicObjectCollectionUtil.getPkValueSet(plan.getDynamicObjectCollection("orgentity"), "org.id"));
        });
        if (CollectionUtils.isNotEmpty(ids)) {
            QFilter notInOrgFilter = new QFilter("id", "not in", ids);
            beforeF7SelectEvent.getCustomQFilters().add(notInOrgFilter);
        }
        QFilter inOrgFilter = null;
        // When the helper returns no tax orgs, an empty id list is passed to the "in" filter.
        if (ObjectUtils.isEmpty(taxOrg)) {
            List<Long> oids = new ArrayList<>(1);
            inOrgFilter = new QFilter("id", "in", oids);
        } else {
            inOrgFilter = new QFilter("id", "in", taxOrg);
        }
        beforeF7SelectEvent.getCustomQFilters().add(inOrgFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (StringUtil.equalsIgnoreCase(operateKey, "save")) {
            // Save validation is skipped when no plan row is selected.
            if (getSelectRows() < 0) return;

            String planName = getModel().getEntryEntity("planentity").get(getSelectRows()).getString("carname");
            // Counts entry rows rather than filled references, so a blank row passes this check.
            // The org entry is checked first, so when both entries are empty only the org message
            // is shown.
            int orgentityCount = getModel().getEntryEntity("orgentity").getRowCount();
            if (orgentityCount == 0) {
                String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误：请至少选择一个被共享组织。", "TcctSharePlanPlugin_7", "taxc-tcct"), planName);
                getView().showErrorNotification(errMsg);
                args.setCancel(true);
                return;
            }
            int ruleentityCount = getModel().getEntryEntity("ruleentity").getRowCount();
            if (ruleentityCount == 0) {
                String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误：请至少选择一条共享规则。", "TcctSharePlanPlugin_8", "taxc-tcct"), planName);
                getView().showErrorNotification(errMsg);
                args.setCancel(true);
                return;
            }

        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // These values are read once after the base handling and used in both log messages below.
        String userName = RequestContext.get().getUserName();
        Object number = this.getModel().getValue("number");
        DynamicObject createorg = this.getModel().getDataEntity().getDynamicObject("createorg");
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        if (StringUtil.equalsIgnoreCase(operateKey, "plandel")) {
            // After a delete, the prompt flag is off. The log entry is written only when the
            // operation has a mapped name and createorg is still set.
            this.getPageCache().put(CREATEPLAN, "false");
            Map<String, String> operateMap = TcctSharingPlanOperateEnum.getOperateMap(args.getOperateKey());
            if (!operateMap.isEmpty() && !ObjectUtils.isEmpty(this.getModel().getValue("createorg"))) {
                String msg = String.format(ResManager.loadKDString("用户“ %1$s” 删除了编码为“ %2$s” 创建组织为 “%3$s ” 的“ %4$s” 共享方案。", "TcctSharePlanPlugin_12", "taxc-tcct"), userName, number, createorg.getString("name"), name.getLocaleValue());
                OperatorDialogUtils.operateDialog("xfs", getView().getFormShowParameter().getFormId(), operateMap.get("name"), msg);
            }
        } else if (StringUtil.equalsIgnoreCase(operateKey, "save")) {
            OperationResult result = args.getOperationResult();
            // The flag is turned off only on a successful save. The log entry is still written
            // whenever the operation is mapped and createorg is set.
            if (result.isSuccess()) {
                this.getPageCache().put(CREATEPLAN, "false");
            }
            Map<String, String> operateMap = TcctSharingPlanOperateEnum.getOperateMap(args.getOperateKey());
            if (!operateMap.isEmpty() && !ObjectUtils.isEmpty(this.getModel().getValue("createorg"))) {
                String msg = String.format(ResManager.loadKDString("用户 %1$s 编辑保存了编码为 %2$s 创建组织为 %3$s 的 %4$s 共享方案。", "TcctSharePlanPlugin_6", "taxc-tcct"), userName, number, createorg.getString("name"), name.getLocaleValue());
                OperatorDialogUtils.operateDialog("xfs", getView().getFormShowParameter().getFormId(), operateMap.get("name"), msg);
            }
        } else if (StringUtil.equalsIgnoreCase(operateKey, "planadd")) {
            // A newly added plan gets its creating org from the business helper.
            this.getModel().setValue("createorg", TcctSharePlanBussiness.getCreateOrgId(this.getView()));
        }
    }


    protected void afterRestPlanName(Integer startRowIndex) {
        // An index of -1 is read as the first row. One row is read through the range start to
        // start plus one.
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }
        DynamicObject[] planentities = this.getModel().getEntryEntity("planentity", startRowIndex, startRowIndex + 1);
        //只有新增时方案创建组织才可以编辑
        if (planentities != null && planentities.length > 0) {
            // A row id of 0 means the plan has not been saved yet, which is the only case where
            // createorg stays editable.
            this.getView().setEnable(planentities[0].getLong("id") == 0L, "createorg");
        }
    }

    /**
     * Each type pairs by position with getFieldNames, so both arrays and buildCollection must keep
     * the same order and length of four.
     */
    public DataType[] getDataTypes() {
        return new DataType[]{DataType.IntegerType, DataType.StringType, DataType.StringType, DataType.StringType};
    }

    public String[] getFieldNames() {
        return new String[]{"index", "number", "name", "createorg"};
    }

    /**
     * Produces one value array per plan row: the index, then number and name read through
     * planFieldMap, then the card createorg name. entryRowCount must not exceed the number of
     * planentity rows.
     */
    public void buildCollection(int entryRowCount, Collection<Object[]> coll) {
        for (int i = 0; i < entryRowCount; i++) {
            Object[] value = new Object[this.getFieldNames().length];
            DynamicObject planEntry = this.getModel().getEntryEntity("planentity").get(i);
            value[0] = i;
            value[1] = planEntry.getString(planFieldMap.get("number"));
            value[2] = planEntry.getString(planFieldMap.get("name"));
            value[3] = planEntry.getString("cardcreateorg.name");
            coll.add(value);
        }
    }

    @Override
    public List<QFilter> getSerchQFilterList(String searchText) {
        // Keeps the base search filters, or starts a new list if the base returns none, and adds a
        // match on the creating org's name. For example, the text "abc" becomes the pattern
        // "%abc%".
        List<QFilter> serchQFilterList = super.getSerchQFilterList(searchText);
        if (ObjectUtils.isEmpty(serchQFilterList)) {
            serchQFilterList = new ArrayList<>(12);
        }
        QFilter orgQ = new QFilter("createorg.name", "like", "%" + searchText + "%");

        serchQFilterList.add(orgQ);
        return serchQFilterList;
    }

    @Override
    protected void setVisible() {
        super.setVisible();
        int row = this.getModel().getEntryRowCount("planentity");
        // The save and delete buttons are shown only while at least one plan row exists.
        if (row > 0) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "bar_del"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_del"});
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // Adds two pairs after the base mappings; confirmCallBack uses these when it copies stored
        // values onto the card fields.
        planFieldMap.put("createorg", "cardcreateorg");
        planFieldMap.put("autoshar", "cautoshar");
    }


    /**
     * 获取计划数据
     *
     * @return
     */
    protected DynamicObject[] loadPlanDatas() {
        return TcctSharePlanBussiness.loadTcctSharePlanByIds(null);
    }

    /**
     * 获取计划数据
     *
     * @param id
     * @return
     */
    protected DynamicObject loadPlanData(Long id) {
        return TcctSharePlanBussiness.loadTcctSharePlanById(id);
    }

    /**
     * Entity name used to look up metadata when confirmCallBack serializes a reloaded plan.
     */
    protected String getSharePlanEntityName() {
        return "tcct_shareplan";
    }
}

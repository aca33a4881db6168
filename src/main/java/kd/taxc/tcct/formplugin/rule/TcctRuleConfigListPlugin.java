/*
 * Runs the tree-plus-list page for consumption-tax declaration rules. The tree is narrowed to the
 * groups directly under a fixed root, and the grid gains columns chosen by the current group's
 * rule-type strategy. Toolbar operations go through afterDoOperation, which checks the list
 * filters or the selected rows before opening another form. Quick download and share-plan
 * assignment register a close callback whose id is the operation key, and closedCallBack finishes
 * the work when that form returns. getFilterOrgList and getFilterRuleTypeList are used by both
 * halves, so the callback reads the filters again at close time and keeps nothing from the first
 * call.
 */
package kd.taxc.tcct.formplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcct.business.setting.TcctRuleConfigBussiness;
import kd.taxc.tcct.business.setting.service.TcctRuleConfigService;
import kd.taxc.tcct.business.setting.service.TcctSharePlanService;
import kd.taxc.tcct.common.enums.TcctRuleTypeStrategyEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Title: TcctRuleConfigListPlugin</p>
 * <p>Description:  列表插件</p>
 *
 */ 
public class TcctRuleConfigListPlugin extends AbstractTreeListPlugin {

    /**
     * Control key of the panel that holds the tree's buttons; initTreeToolbar hides it on this
     * page.
     */
    private static final String TREE_BTN = "flexpanel_treebtn";

	@Override
	public void initTreeToolbar(EventObject e) {
		super.initTreeToolbar(e);
		// Runs after the base toolbar set-up, so the panel stays hidden once the toolbar is built.
		getView().setVisible(Boolean.FALSE, TREE_BTN);
	}

	/**
	 * Sets the parent filter, the creation-time sort and the root label before calling
	 * super.refreshNode, so the base refresh loads nodes with these settings.
	 */
	@Override
    public void refreshNode(RefreshNodeEvent e) {
		//只展示当前分组一级树
		getTreeModel().getTreeFilter().add(new QFilter("parent", "in", TcctRuleConfigBussiness.XFS_RULE_ROOT_ID));

		((TreeListModel)getTreeModel()).getQueryParas().put("order", "createtime asc");
		// 替换树的根节点
		TreeNode root = getTreeModel().getRoot();
		// Relabels the root on every refresh with the localized text from getRootNodeName.
		root.setText(getRootNodeName());

		super.refreshNode(e);
	}

	//获取树根名称
	public String getRootNodeName(){
		// Label is loaded through ResManager under key TcctRuleConfigListPlugin_0 of the taxc-tcct
		// project.
		return ResManager.loadKDString("消费税申报项规则","TcctRuleConfigListPlugin_0","taxc-tcct",new Object[0]);
	}

	/**
	 * Adds columns only when a group node is current rather than the root. The node id selects a
	 * strategy from TcctRuleTypeStrategyEnum, and that strategy's columns are inserted at index 6.
	 * The standard column list must therefore already hold at least six columns, or addAll throws
	 * IndexOutOfBoundsException.
	 */
	@Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		TreeNode currentNode = getTreeModel().getRoot().getTreeNode(String.valueOf(getTreeModel().getCurrentNodeId()));
		if(!getTreeModel().getRoot().getId().equals(currentNode.getId())){
			List<IListColumn> customListColumn = TcctRuleTypeStrategyEnum.getStrategyByGroupId(currentNode.getId()).getListColumnByRuleType();
        	List<IListColumn> listColumns = args.getListColumns();
        	listColumns.addAll(6,customListColumn);
		}
    }


	@Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
		// newDataShowParameter is set only by the add and copy branches and is shown after the
		// branch chain.
		String operateKey = evt.getOperateKey();
		BillShowParameter newDataShowParameter = null;
		if("quickdownload".equals(operateKey)) {
			List<Long> orgList = getFilterOrgList();
			List<String> ruletypeList = getFilterRuleTypeList();
			// Quick download needs exactly one creating-org value and exactly one rule type in the
			// list filter. With two orgs chosen, for example, the size check fails and a tip is
			// shown instead of the form.
			if(ObjectUtils.isEmpty(orgList) || orgList.size() !=1){
				getView().showTipNotification(ResManager.loadKDString("过滤条件中只能选择一个“创建组织”。","TcctRuleConfigListPlugin_1","taxc-tcct",new Object[0]));
				return ;
			}
			if(ObjectUtils.isEmpty(ruletypeList) || ruletypeList.size() !=1){
				getView().showTipNotification(ResManager.loadKDString("请在过滤条件中选择“规则类型”。","TcctRuleConfigListPlugin_2","taxc-tcct",new Object[0]));
				return ;
			}
			//快捷引入
			ListShowParameter listShowParameter = TcctRuleConfigBussiness.getquickDownloadShowParameter(orgList.get(0),ruletypeList.get(0));
			// The callback id is the operation key "quickdownload", which closedCallBack matches
			// to finish the import.
			listShowParameter.setCloseCallBack(new CloseCallBack(this,operateKey));
			getView().showForm(listShowParameter);

		} else if("batchdownload".equals(operateKey)) {
			//批量引入
			getView().showForm(TcctRuleConfigBussiness.getBatchdownloadShowParameter());
		} else if("private".equals(operateKey) || "public".equals(operateKey)) {
			String currentNodeId = (String)getTreeModel().getCurrentNodeId();
			TreeNode root = getTreeModel().getRoot();
			TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
			// The root itself can't receive new rules; a group node below it must be current.
			if(root.getId().equals(currentNode.getId())){
				getView().showErrorNotification(ResManager.loadKDString("请先选择规则分组子节点。","TcctRuleConfigListPlugin_3","taxc-tcct",new Object[0]));
				return;
			}
			//新增
			newDataShowParameter = TcctRuleConfigBussiness.getNewDataShowParameter(currentNodeId, getSelectedMainOrgIds(),operateKey);
			// The rule form takes its rule type from these page-cache keys of its parent.
			getPageCache().put("private".equals(operateKey) ? "tblpriuse" : "tblshare", "1");
		} else if("copy".equals(operateKey)){
			//复制
			Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
			// Copy works on exactly one selected row; zero or several rows only show a tip.
			if(primaryKeyValues.length != 1){
				this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。","TcctRuleConfigListPlugin_4","taxc-tcct",new Object[0]));
				return;
			}
			newDataShowParameter = TcctRuleConfigBussiness.getCopyDataShowParameter(((Long) primaryKeyValues[0]));
        }

		// A non-empty parameter means an add or copy branch succeeded. Quick and batch download,
		// which have already opened their forms, end in the final return.
		if(!ObjectUtils.isEmpty(newDataShowParameter)){
			getView().showForm(newDataShowParameter);
		} else if("specified_sharing".equals(operateKey)) {
			//指定共享方案，打开共享方案列表，选择共享方案后在回调中将规则添加到共享方案分录
			Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
			// Loads the full rule records for the selected keys; an empty result is treated as
			// nothing selected.
			DynamicObject[] ruleCollection = TcctRuleConfigService.getSelectRowsDetail(primaryKeyValues);
			if(ObjectUtils.isEmpty(ruleCollection)){
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","TcctRuleConfigListPlugin_10","taxc-tcct",new Object[0]));
				return;
			}
			//查看选择的规则的主组织是否唯一
			Set<String> orgidSet = new HashSet(8);
			boolean hasPrivateRule = false;
			//是否包含禁用状态的规则
			boolean hasUnEnableRule = false;
			// Walks the rules in order, adding each rule's creating org to the set, and stops at
			// the first private rule or first rule whose enable value is "0".
			Iterator<DynamicObject> ruleIterator = Arrays.stream(ruleCollection).sequential().iterator();
			while (ruleIterator.hasNext()){
				DynamicObject dynamicObject = ruleIterator.next();
				orgidSet.add(dynamicObject.getString("org"));
				//判断是否含有自用规则
				if("private".equals(dynamicObject.getString("ruletype"))){
					hasPrivateRule = true;
					break;
				} else if("0".equals(dynamicObject.getString("enable"))){
					//存在禁用状态的规则
					hasUnEnableRule = true;
					break;
				}
			}
			//选择相同组织的规则
			if(orgidSet.size() > 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择相同的“创建组织”的可分配规则进行操作。","TcctRuleConfigListPlugin_5","taxc-tcct",new Object[0]));
				return;
			} else if(hasPrivateRule){
				getView().showTipNotification(ResManager.loadKDString("自用规则不能指定共享方案，请重新选择。","TcctRuleConfigListPlugin_6","taxc-tcct",new Object[0]));
				return;
			} else if(hasUnEnableRule){
				getView().showTipNotification(ResManager.loadKDString("规则为禁用状态，请先启用再指定共享方案。","TcctRuleConfigListPlugin_7","taxc-tcct",new Object[0]));
				return;
			}
			// Opens the tcct_shareplan list for selection. The selected rule keys travel in the
			// custom parameter "ruleidarray".
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(
					"tcct_shareplan", true);
			listShowParameter.setCustomParam("ruleidarray",Arrays.asList(primaryKeyValues));

			// Limits the plans to those whose createorg is the first rule's org. This is the org
			// shared by all the selected rules once the checks above pass.
			QFilter createOrgFilter = new QFilter("createorg","=",ruleCollection[0].getLong("org.id"));
			listShowParameter.getListFilterParameter().setFilter(createOrgFilter);
			listShowParameter.setCloseCallBack(new CloseCallBack(this,"specified_sharing"));

			getView().showForm(listShowParameter);
        } else {
			// Other operation keys need no follow-up here.
			return;
		}

    }

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if("quickdownload".equals(closedCallBackEvent.getActionId())){
			// Re-reads the filters when the form closes and ignores the callback if either filter
			// is empty or nothing was returned. Otherwise it takes the first value of each filter.
			List<Long> orgList = getFilterOrgList();
			List<String> ruletypeList = getFilterRuleTypeList();
			Object returnData = closedCallBackEvent.getReturnData();
			if(ObjectUtils.isEmpty(orgList) || ObjectUtils.isEmpty(ruletypeList)|| ObjectUtils.isEmpty(returnData)){
				return;
			}
			Long org = orgList.get(0);
			String ruleType = ruletypeList.get(0);
			List< ListSelectedRow> sharePlanSelectedRow = (List< ListSelectedRow>) returnData;
			// The returned rows' keys are cast to Long and passed to downloadRule with the org and
			// the rule type. Any non-empty text it returns is shown as a message.
			List<Long> ruleList = sharePlanSelectedRow.stream().map(s -> (Long)s.getPrimaryKeyValue()).collect(Collectors.toList());
			String downloadRule = TcctRuleConfigBussiness.downloadRule(ruleList,org,ruleType);
			if(!ObjectUtils.isEmpty(downloadRule)){
				getView().showMessage(downloadRule);
			}
		} else if("specified_sharing".equals(closedCallBackEvent.getActionId())) {
			Object returnData = closedCallBackEvent.getReturnData();
			if(ObjectUtils.isEmpty(returnData)){
				return;
			}
			BillList list = getControl("billlistap");
			// Rule ids come from the list's selection at callback time, not from the "ruleidarray"
			// parameter passed to the plan list.
			Object[] ruleIds = list.getSelectedRows().getPrimaryKeyValues();
			List< ListSelectedRow> sharePlanSelectedRow = ( List< ListSelectedRow>) closedCallBackEvent.getReturnData();
			List<Object> sharePlanidList = sharePlanSelectedRow.stream().map(s -> s.getPrimaryKeyValue()).collect(Collectors.toList());
			if(ObjectUtils.isEmpty(sharePlanidList)){
				return;
			}
			DynamicObject[] sharePlanArray = TcctSharePlanService.getSelectRowsDetail(sharePlanidList.toArray());
			if(ObjectUtils.isEmpty(sharePlanArray)){
				return;
			}
			// Maps the string form of each rule id to its number, so the duplicate messages can
			// look rules up by String.valueOf of a selected key.
			Map<String,String> ruleMap = new HashMap(12);
			DynamicObject[] selectRowsDetail = TcctRuleConfigService.getSelectRowsDetail(ruleIds);
			if(ObjectUtils.isEmpty(selectRowsDetail)){
				return;
			}
			for (DynamicObject dynamicObject : selectRowsDetail) {
				ruleMap.put(dynamicObject.getString("id"),dynamicObject.getString("number"));
			}
			//共享方案的组织分录或规则分录为空时不处理
			for (int i = 0; i < sharePlanArray.length; i++) {
				DynamicObject sharePlan = sharePlanArray[i];
				DynamicObjectCollection orgEntity = sharePlan.getDynamicObjectCollection("orgentity");
				DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
				if(kd.taxc.bdtaxr.common.utils.ObjectUtils.isEmpty(orgEntity) || kd.taxc.bdtaxr.common.utils.ObjectUtils.isEmpty(ruleentity)){
					return;
				}
			}
			StringBuilder message = new StringBuilder();
			int errorCount = 0;
			for (int i = 0; i < sharePlanArray.length; i++) {
				DynamicObject sharePlan = sharePlanArray[i];
				DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
				// Ids of the rules already in this plan's rule entry, used to skip duplicates.
				List<Long> collect = ruleentity.stream().map(o-> o.getLong("rule.id")).collect(Collectors.toList());
				for (int j = 0; j < ruleIds.length; j++) {
					// A rule already in the plan gets a message and is skipped; every other rule
					// gets a new rule-entry row. Example: rules A and B on plans P1 and P2, where
					// P1 already holds A, give one message and three new rows (B on P1, A and B on
					// P2).
					if(collect.contains(ruleIds[j])){
						message.append(String.format(ResManager.loadKDString("%1$s已在共享方案：%2$s中，分配给了相同的税务组织。","TcctRuleConfigListPlugin_8","taxc-tcct",new Object[0]),ruleMap.get(String.valueOf(ruleIds[j])) ,sharePlan.getString("number")));
						message.append("\r\n");
						errorCount ++;
						continue;
					}
					Object ruleId = ruleIds[j];
					DynamicObject entryObject = ruleentity.addNew();
					entryObject.set("rule", ruleId);
				}
			}
			//保存共享方案分录变化
			SaveServiceHelper.save(sharePlanArray);
			//有错误提示
			if(StringUtils.isNotBlank(message)){
				// The plans are saved before this point, even when duplicates were found. A single
				// duplicate is shown as a tip. Two or more switch the page's open style to modal
				// and appear together in a failed OperationResult.
				if(errorCount == 1){
					getView().showTipNotification(message.toString());
				} else {
					this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
					OperationResult operationResult = new OperationResult();
					operationResult.setSuccess(false);
					operationResult.setMessage(message.toString());
					getView().showOperationResult(operationResult);
				}

			} else {
				// The success tip appears only when no rule was already in a chosen plan.
				getView().showSuccessNotification(ResManager.loadKDString("指定共享方案成功。","TcctRuleConfigListPlugin_9","taxc-tcct",new Object[0]));
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default hyperlink handling and opens the form that TcctRuleConfigBussiness
		// builds from the clicked row's key and the list's entity id.
		args.setCancel(true);
		BillList list = getControl("billlistap");
		ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
		Long pkid = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
		getView().showForm(TcctRuleConfigBussiness.gethyperLinkClickShowParameter(pkid , list.getEntityId()));
	}

	/** 获取组织过滤条件 **/
	public List<Long> getFilterOrgList() {
		// Returns the "org.id" filter values, skipping empty ones and parsing each through its
		// string form to a long. The list is empty, never null, when the filter or its values are
		// missing, so callers test size. A value that isn't numeric text makes Long.parseLong
		// throw NumberFormatException.
		List<Long> orgList = new ArrayList<>(12);
		Map<String, ControlFilter> controlMap = this.getControlFilters().getFilters();
		if (ObjectUtils.isEmpty(controlMap) || ObjectUtils.isEmpty(controlMap.get("org.id"))
				|| ObjectUtils.isEmpty(controlMap.get("org.id").getValue())) {
			return orgList;
		}
		controlMap.get("org.id").getValue().stream().forEach(o -> {
			if (ObjectUtils.isEmpty(o)) {
				return;
			}
			orgList.add(Long.parseLong(String.valueOf(o)));
		});
		return orgList;
	}

	/** 获取规则类型过滤条件 **/
	public List<String> getFilterRuleTypeList() {
		// Reads the "ruletype" filter in the same way as getFilterOrgList, but keeps each
		// non-empty value as a string.
		List<String> ruleTypeList = new ArrayList<>(12);
		Map<String, ControlFilter> controlMap = this.getControlFilters().getFilters();
		if (ObjectUtils.isEmpty(controlMap) || ObjectUtils.isEmpty(controlMap.get("ruletype"))) {
			return ruleTypeList;
		}
		controlMap.get("ruletype").getValue().stream().forEach(o -> {
			if (ObjectUtils.isEmpty(o)) {
				return;
			}
			ruleTypeList.add(String.valueOf(o));
		});
		return ruleTypeList;
	}
}

/*
 * After list operations finish, opens the retrospect list for the one selected pricing result when
 * "showretrospect" succeeded, and refreshes the list after "retrospect" or "deleteretrospect".
 * Selecting zero rows or more than one row only shows an error notification.
 */
package kd.taxc.tcct.formplugin.liquor;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.tcct.business.liquor.PricingResultServiceHelper;

public class PricingResultShowRetrospectListPlugin extends AbstractListPlugin {
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    	String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// A null operation result counts as failure, so the retrospect list opens only on a
		// reported success.
		if("showretrospect".equals(operateKey) && (operationResult!= null && operationResult.isSuccess())){
			ListSelectedRowCollection selectedRows = this.getSelectedRows();
			if (selectedRows.size() > 1) {
				getView().showErrorNotification(ResManager.loadKDString("仅支持选择一条数据。", "PricingResultList_0", "taxc-tcct", new Object[0]));
			}else if (selectedRows.size() == 0) {
				getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "PricingResultList_1", "taxc-tcct", new Object[0]));
			}else {
				Object pkValue = selectedRows.get(0).getPrimaryKeyValue();
				String billNo = selectedRows.get(0).getBillNo();
				PricingResultServiceHelper.showRetrospectList(this, this.getView(), pkValue, billNo);
			}
		}
		// The refresh is not tied to the operation result, so it runs whether or not the operation
		// succeeded.
		if ("retrospect".equals(operateKey) ||"deleteretrospect".equals(operateKey)) {
			this.getView().invokeOperation("refresh");
        }
    }
}

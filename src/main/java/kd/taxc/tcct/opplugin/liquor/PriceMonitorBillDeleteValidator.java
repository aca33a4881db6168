/*
 * Blocks deletion of bills whose type is "1" unless the operation option carries a deleteForm
 * variable.
 */
package kd.taxc.tcct.opplugin.liquor;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

class PriceMonitorBillDeleteValidator extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		OperateOption option = this.getOption();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// The option is shared by the whole batch, so deleteForm exempts every bill whatever
			// its type; only the variable's presence is checked, never its value.
			if(!option.containsVariable("deleteForm")){
				DynamicObject data = dataEntity.getDataEntity();
				String type = data.getString("type");
				if("1".equals(type)){
					this.addErrorMessage(dataEntity, ResManager.loadKDString("“版本类型”=“追溯监测”时，不支持删除，请到“白酒核定计税价格申请结果查询”进行删除。","PriceMonitorBill_0", "taxc-tcct", new Object[0]));
				}
			}
		}
	}
}

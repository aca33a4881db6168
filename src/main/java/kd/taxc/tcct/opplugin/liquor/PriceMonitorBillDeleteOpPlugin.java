/*
 * Delete operation plugin for the price monitor bill: it loads the type field and registers
 * PriceMonitorBillDeleteValidator.
 */
package kd.taxc.tcct.opplugin.liquor;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 价格监控界面删除操作插件，“版本类型”=“追溯监测”时，不支持删除，
 * 请到“白酒核定计税价格申请结果查询”进行删除。
 */
public class PriceMonitorBillDeleteOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new PriceMonitorBillDeleteValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The validator compares type against "1", so it must be loaded here.
		e.getFieldKeys().add("type");
	}

}

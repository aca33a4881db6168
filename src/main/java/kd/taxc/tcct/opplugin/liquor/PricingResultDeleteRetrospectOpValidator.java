/*
 * Checks the price monitor bills generated from each pricing-result bill before that bill is
 * deleted. All of a bill's monitor bills must have billstatus "A"; otherwise an error is added to
 * the bill. When they all do, the monitor bill delete is run with onlyvalidate set to "true", and
 * any failure message from it is reported against the bill. Monitor bills for the whole batch are
 * fetched in one query and grouped by pricingresultid.
 */
package kd.taxc.tcct.opplugin.liquor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 *【加价计税依据管理】删除追溯校验器
 */
class PricingResultDeleteRetrospectOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> pks = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("pricingresultid", "in", pks);
        DynamicObjectCollection priceMonitorCollection = QueryServiceHelper.query("tcct_pricemonitorbill", "id,pricingresultid,billstatus", filter.toArray());
        // A bill with no monitor bills has no key in this map and passes unchecked below.
        Map<Long, List<DynamicObject>> priceMonitorMap = priceMonitorCollection.stream().collect(Collectors.groupingBy(k -> k.getLong("pricingresultid")));
        OperateOption variableOption = OperateOption.create();
        variableOption.setVariableValue("deleteForm", "PricingResult");
        // onlyvalidate "true" is added alongside the deleteForm value the plugin uses for the real
        // delete.
        variableOption.setVariableValue("onlyvalidate", "true");
        // 根据数据进行校验(校验各种条件是否符合)
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            List<DynamicObject> monitorMapList = priceMonitorMap.get(data.getLong("id"));
            if (monitorMapList == null) {
                continue;
            }
            // Lists built by groupingBy always have at least one element, so allMatch is true only
            // when every monitor bill of this bill has status "A".
            boolean allSave = monitorMapList.stream().allMatch(obj -> "A".equals(obj.getString("billstatus")));
            if (!allSave) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有生成的价格监测表均是暂存态才允许删除，当前价格监测表存在不满足条件的数据。", "PricingResult_1", "taxc-tcct"));
            } else {
                Object[] priceMonitorIds = monitorMapList.stream().map(obj -> obj.getLong("id")).toArray();
                // The operation's message fills the %s placeholder in the error text when the call
                // reports failure.
                OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "tcct_pricemonitorbill", priceMonitorIds, variableOption);
                if (!operationResult.isSuccess()) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("追溯价格监控表删除失败：%s", "PricingResult_2", "taxc-tcct", operationResult.getMessage()));
                }
            }
        }
    }
}

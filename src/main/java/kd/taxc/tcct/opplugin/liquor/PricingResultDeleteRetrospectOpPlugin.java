/*
 * Before pricing-result bills are deleted, the price monitor bills whose pricingresultid points at
 * them are removed, and each bill's pushmonitor flag is reset to "0". The validator added in
 * onAddValidators checks those monitor bills first. beginOperationTransaction then deletes them
 * through the monitor bill's own delete operation, passing the deleteForm option, and updates the
 * bills.
 */
package kd.taxc.tcct.opplugin.liquor;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 【加价计税依据管理】删除追溯
 */
public class PricingResultDeleteRetrospectOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //增加校验器
        e.addValidator(new PricingResultDeleteRetrospectOpValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only id and pushmonitor are needed: the transaction step reads the id and writes the
        // flag.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("pushmonitor");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> pks = Arrays.stream(dataEntities).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("pricingresultid", "in", pks);
        DynamicObjectCollection priceMonitorCollection = QueryServiceHelper.query("tcct_pricemonitorbill", "id", filter.toArray());
        Object[] priceMonitorIds = priceMonitorCollection.stream().map(obj -> obj.getLong("id")).toArray();
        OperateOption option = OperateOption.create();
        // Same deleteForm value the validator passes, so the monitor bill delete sees both calls
        // as coming from a pricing result.
        option.setVariableValue("deleteForm", "PricingResult");
        // The delete call is skipped when no monitor bill is linked to any of the bills.
        if (priceMonitorIds.length > 0) {
            OperationServiceHelper.executeOperate("delete", "tcct_pricemonitorbill", priceMonitorIds, option);
        }
        // The flag is cleared on every bill in the batch, whether or not it had monitor bills.
        Arrays.stream(dataEntities).forEach(obj -> obj.set("pushmonitor", "0"));
        SaveServiceHelper.update(dataEntities);
    }
}

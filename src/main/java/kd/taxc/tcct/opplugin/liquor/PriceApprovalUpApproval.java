/*
 * Lets a price approval record through only when progrees is "1"; any other value, empty included,
 * gets an error.
 */
package kd.taxc.tcct.opplugin.liquor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

class PriceApprovalUpApproval extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            String progrees = data.getString("progrees");
            // "2" has its own message and any other non-"1" value, null included, falls to the
            // general one, so each failing record gets exactly one error.
            if("2".equals(progrees)){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("“核价状态”=“已核价”的数据不支持撤销申请状态。","PriceApprovalUpApprovalOp_1", "taxc-tcct", new Object[0]));
            }else if(!(progrees != null && progrees.equals("1"))){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("仅支持对“申请进度”=“已申请”的单据执行此操作 ，选中的数据不符合条件。","PriceApprovalUpApprovalOp_0", "taxc-tcct", new Object[0]));
            }
        }
    }
}

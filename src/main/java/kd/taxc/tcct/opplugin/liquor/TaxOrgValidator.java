/*
 * For each bill, checks that its useorg passes TaxcMainDataServiceHelper.isTaxcMainByOrgId. It
 * then queries tcct_price_parameter for another record of the same organization whose
 * activedate–expdate range overlaps the bill's own range. Each failed check adds its own error,
 * and both checks run for every bill.
 */
package kd.taxc.tcct.opplugin.liquor;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * 税务组织校验
 * 
 */
class TaxOrgValidator extends AbstractValidator {

	/**
	 * 税务组织 key
	 */
	public static final String KEY_TAXORG = "useorg";
	/**
	 * 表名
	 */
	public static final String TABLE_KEY = "tcct_price_parameter";
	/**
	 * 有效期起
	 */
	public static final String KEY_ACTIVEDATE = "activedate";
	/**
	 * 有效期止
	 */
	public static final String KEY_EXPDATE = "expdate";

	/**
	 * 查询字段合集
	 */
	private static final String SELECT_FIELDS = "id,activedate,expdate,useorg.id";

	@Override
	public void validate() {
		DynamicObject bill =null;
		for(ExtendedDataEntity dataEntity : this.getDataEntities()){
			//获取数据包
			bill = dataEntity.getDataEntity();
			//组织信息
			DynamicObject useOrg = bill.getDynamicObject(KEY_TAXORG);
			//校验税务组织是否已审核且可用
			if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(useOrg.getLong("id")).isSuccess()) {
				// The error is added without leaving the loop iteration, so the overlap check
				// below still runs for this bill.
				this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。","TaxOrgValidatorOp_0", "taxc-tcct"));
			}
			//新增时有效期截止
			Date expdate_new = bill.getDate(KEY_EXPDATE);
			//	判断是否是新增的
			long id = bill.getLong("id");
			//新增时有效期起
			Date activedate_new = bill.getDate(KEY_ACTIVEDATE);
			//	拼接查询过滤器
			QFilter qf = new QFilter("useorg.id","=",useOrg.get("id"));
			// A record of the same organization whose range shares a day with this one (both ends
			// inclusive) counts as the same configuration.
			qf.and(new QFilter(KEY_EXPDATE,">=",activedate_new));
			// Example: a stored range running from the 1st to the 20th and a new range running
			// from the 15th to the 30th match, because 20 ≥ 15 and 1 ≤ 30.
			qf.and(new QFilter(KEY_ACTIVEDATE,"<=",expdate_new));
			//若id不为0，则说明是编辑，则要排除本身的数据
			if(id!=0){
				qf.and(new QFilter("id","!=",id));
			}
			//判断库中是否已经存在相同配置的数据
			boolean exists = QueryServiceHelper.exists(TABLE_KEY, qf.toArray());	
			if (exists) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("税务组织：有效期起止范围内已存在相同的配置。","TaxOrgValidator_0", "taxc-tcct"));
			}
		}
	}

}

/*
 * Prefills a new tax form with the organization, its base currency, the current month as tax
 * period, and the tax item rate valid today, and blocks save or submit when the organization is
 * not an available tax organization. afterCreateNewData falls back to the request context's
 * organization, then fills the organization and currency only when the license check returns
 * false. Changing the organization field reruns the same organization and currency steps. Rate
 * fields come from the first tax main record matching the organization, and from its first entry
 * whose validity window covers today.
 */
package kd.taxc.tcct.formplugin.liquor;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcct.business.org.TcctTaxOrgCommonHelper;

/**
 * 验证税础信息校验
 *
 */
public class TaxOrgCheckFormPlugin extends AbstractFormPlugin {
	private static final String ORG_KEY = "org";
	// 货币
	private static final String CURRENCY_KEY = "currency";
	private static final String TAXPERIODSTART_KEY = "taxperiodstart";
	private static final String TAXPERIODEND_KEY = "taxperiodend";
	private static final String SAVE = "save";
	private static final String SUBMIT = "submit";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_KEY);
		// When the model has no organization, the current request's organization id is loaded and
		// written to the field, so the tax main query below has an organization to filter on.
		Long orgId = 0L;
		if(org != null) {
			orgId = (Long) org.getPkValue();
		}else {
			orgId = RequestContext.get().getOrgId();
			org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
			this.getModel().setValue(ORG_KEY, orgId);
		}
		// The check result is stored as noAuthorize, and the organization and currency are filled
		// only when it is false.
		boolean noAuthorize = LicenseCheckServiceHelper.check(orgId, this.getView(), this.getView().getFormShowParameter().getAppId());
		if(!noAuthorize) {
			changeOrg(orgId);
			changeOrgCurrency(orgId);
		}
		// The tax period defaults to the first through the last day of the current month.
		this.getModel().setValue(TAXPERIODSTART_KEY, DateUtils.getFirstDateOfMonth(new Date()));
		this.getModel().setValue(TAXPERIODEND_KEY, DateUtils.getLastDateOfMonth(new Date()));
		
		// Both the tax organization and an entry organization must equal this organization.
		QFilter qf = new QFilter("taxorg.id", "=", org.getPkValue() );
		qf.and(new QFilter("taxorgentry.id", "=", org.getPkValue()));
		DynamicObject[] taxMainCols = BusinessDataServiceHelper.load("tctb_tax_main", "id", qf.toArray());
		Date date = new Date();
		if (taxMainCols.length > 0) {
			 DynamicObject taxMainInfo = taxMainCols[0];
			 taxMainInfo = BusinessDataServiceHelper.loadSingle(taxMainInfo.getPkValue(), "tctb_tax_main");
			 DynamicObjectCollection taxMainEntryCols = taxMainInfo.getDynamicObjectCollection("xfsentity");
			 for (DynamicObject taxMainEntry : taxMainEntryCols) {
				 Date xfsStartDate = taxMainEntry.getDate("xfsstartdate");
				 Date xfsEndDate = taxMainEntry.getDate("xfsenddate");
				 // The window is inclusive at both ends, and an entry with no end date stays valid
				 // from its start onward.
				 if ((xfsStartDate != null && xfsEndDate != null && date.compareTo(xfsStartDate) >= 0 && date.compareTo(xfsEndDate) <= 0) || 
						 (xfsStartDate != null && xfsEndDate == null && date.compareTo(xfsStartDate) >= 0)) {
					DynamicObject tax_dy = taxMainEntry.getDynamicObject("xfstaxitemrate");
					// The loop stops at the first entry valid today. If that entry has no rate,
					// nothing is filled and later entries are not tried.
					if (tax_dy == null) {
						break;
					}
					this.getModel().setValue("taxrate", tax_dy);
					this.getModel().setValue("taxtype", tax_dy.getString("taxabletype"));
					this.getModel().setValue("legalunit", tax_dy.getString("quotaunit"));
					this.getModel().setValue("fixedrate", tax_dy.getString("quotataxrate"));
					String proportionaltaxrate = tax_dy.getString("proportionaltaxrate");
					// With a blank proportional rate, the rate, type, unit and fixed rate are
					// already set, but flatrate stays empty.
					if (StringUtils.isBlank(proportionaltaxrate)) {
						break;
					}
					// Percent text becomes a fraction, for example "13%" becomes 13 and then 0.13,
					// which BigDecimal.valueOf keeps as 0.13 because it goes through
					// Double.toString.
					proportionaltaxrate = proportionaltaxrate.replace("%", "");
					double f = Double.parseDouble(proportionaltaxrate) / 100;
					BigDecimal bigDecimal = BigDecimal.valueOf(f);
					this.getModel().setValue("flatrate", bigDecimal); 
					break;
				 }
			 }
		 }
	}
	
	/**
	 * <p>
	 * 当修改组织时，整个页面带入组织的信息
	 *
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	     super.propertyChanged(e);
	     String propName = e.getProperty().getName();// 字段名称
	     ChangeData[] valueSet = e.getChangeSet(); // 获取变化数据包
	     for (int i = 0; i < valueSet.length; i++) {
	        Object newValue = valueSet[i].getNewValue();
	        Object oldValue = valueSet[i].getOldValue();
	        // Clearing the organization leaves the currency and other fields as they were.
	        if (ORG_KEY.equals(propName) && newValue != null) {
	        	Long orgId = ((DynamicObject)newValue).getLong("id");
	        	changeOrg(orgId);
	        	changeOrgCurrency(orgId);
	        }
	     }
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        
        if (SAVE.equals(key) || SUBMIT.equals(key)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_KEY);
			if (org != null) {
				// The check runs only when an organization is set, and cancelling stops the save
				// or submit.
				if(!TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgId(org.getLong("id")).getData()) {
					this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TaxOrgValidatorOp_0", "taxc-tcct", new Object[0]));
					args.setCancel(true);
				}
			}
        }
	}
	
	/**
	 * The model is left unchanged when the organization has no tax main record.
	 */
	private void changeOrg(Long orgId) {
		DynamicObject dynamicObject = TcctTaxOrgCommonHelper.queryTaxcMainByOrgId(orgId);
		if (dynamicObject != null) {
			this.getModel().setValue(ORG_KEY, orgId);
		}
	}
	
	/**
	 * <p>
	 * 当选择业务组织后，如果有新的值则带入新值到界面，若没有则保留原值
	 *
	 * @param orgId
	 */
	private void changeOrgCurrency(Long orgId) {
		// Only the base currency id is used, and a null or empty result keeps the current
		// currency.
		Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
		if (map != null && map.size() != 0) {
			this.getModel().setValue(CURRENCY_KEY, map.get("baseCurrencyID"));
		}
	}
	

}

/*
 * Narrows the tax-rate and organization pickers on a sales tax book form, and warns when the
 * chosen period start has no enabled tax-rate entry. registerListener makes this plugin the F7
 * listener for both controls, so beforeF7Select branches on the property name. For "taxrate" it
 * reads the organization's tax main record for taxation system "001", keeps the tax item rates
 * whose validity window covers the business date, and limits the picker to those ids.
 * propertyChanged acts only on the period start field.
 */
package kd.taxc.tcct.formplugin.liquor;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;

public class SaleTaxBookFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Entity checked for at least one enabled rate entry that has started by the chosen period
	 * start.
	 */
	private static final String TAXRAT_TABLE = "tpo_tcct_taxrateentry";
	private static final String PERIODSTART_KEY = "taxperiodstart";
	private static final String TAXRATE_KEY = "taxrate";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit taxEdit = (BasedataEdit)this.getView().getControl(TAXRATE_KEY);
		// Both controls share this listener, and beforeF7Select tells them apart by name.
		taxEdit.addBeforeF7SelectListener(this);
		
		BasedataEdit org = (BasedataEdit)this.getView().getControl("org");
		org.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		 super.propertyChanged(e);
	     String propName = e.getProperty().getName();// 字段名称
	     ChangeData[] valueSet = e.getChangeSet(); // 获取变化数据包
	     for (int i = 0; i < valueSet.length; i++) {
	        Object newValue = valueSet[i].getNewValue();
	        Object oldValue = valueSet[i].getOldValue();
	        // Changes to other fields are ignored, and the notification does not undo the new
	        // period start value.
	        if (PERIODSTART_KEY.equals(propName)) {
	        	QFilter qf = taxrateQFilter(newValue);
	        	boolean exists = QueryServiceHelper.exists(TAXRAT_TABLE, qf.toArray());
	        	if(!exists) {
	        		this.getView().showErrorNotification(ResManager.loadKDString("当前税期不存在有效的税目：“税目名称”，请前往“基础设置>税务组织管理>纳税主体信息”中进行维护。", "SaleTaxBookFormPlugin_0", "taxc-tcct", new Object[0]));
	        	}
	        }
	     }
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String name = event.getProperty().getName();
		if (StringUtils.equals(name, "taxrate")) {
			DynamicObject org = (DynamicObject)this.getModel().getValue("org");
			// With no organization chosen, the rate picker keeps its default list.
			if (org != null) {
				 DynamicObject[] taxMainCols = BusinessDataServiceHelper.load("tctb_tax_main", "id", new QFilter[] { new QFilter("taxorg.id", "=", org.getPkValue()), new QFilter("taxationsys.number", "=", "001") });
				 if (taxMainCols.length > 0) {
					 ArrayList<Long> list = new ArrayList<Long>();
					 // Only the first matching tax main record is used, and it is reloaded in full
					 // because the query above fetched only "id" while the entry collection is
					 // needed.
					 DynamicObject taxMainInfo = taxMainCols[0];
					 taxMainInfo = BusinessDataServiceHelper.loadSingle(taxMainInfo.getPkValue(), "tctb_tax_main");
					 DynamicObjectCollection taxMainEntryCols = taxMainInfo.getDynamicObjectCollection("xfsentity");
					 // Today's date is used when no business date is set.
					 Date date = this.getModel().getValue("bizdate") == null ? new Date() : (Date)this.getModel().getValue("bizdate");
					 for (DynamicObject taxMainEntry : taxMainEntryCols) {
						 Date xfsStartDate = taxMainEntry.getDate("xfsstartdate");
						 Date xfsEndDate = taxMainEntry.getDate("xfsenddate");
						 DynamicObject taxRate = taxMainEntry.getDynamicObject("xfstaxitemrate");
						 // An entry matches when start <= date <= end, or when it has a start, no
						 // end and start <= date. Both bounds are inclusive, so a date equal to
						 // the end day still matches, and entries with no rate or no start date
						 // are skipped.
						 if ((taxRate != null && xfsStartDate != null && xfsEndDate != null && date.compareTo(xfsStartDate) >= 0 && date.compareTo(xfsEndDate) <= 0) || 
								 (taxRate != null && xfsStartDate != null && xfsEndDate == null && date.compareTo(xfsStartDate) >= 0)) {
							list.add((Long)taxRate.getPkValue());
						 }
					 }
					 QFilter filter = new QFilter("id", "in", list);
					 ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
					 showParameter.getListFilterParameter().setFilter(filter);
				 }
			 }
			 
		}else if (StringUtils.equals(name, "org")) {
			// Organization picker filtering is delegated to OrgUtils with no extra conditions.
			OrgUtils.addFilterByConditionBeforeF7Select(event, this.getView(), null, null,null);
		} 
	}
	
	/**
	 * Only a lower bound on the start date and the enabled flag are applied, so any enabled rate
	 * that has already started satisfies the check.
	 */
	private QFilter taxrateQFilter(Object date) {
		QFilter qf = new QFilter("startdate", "<=", date );
		qf.and(new QFilter("enable", "=", "1"));
		return qf;
	}
}

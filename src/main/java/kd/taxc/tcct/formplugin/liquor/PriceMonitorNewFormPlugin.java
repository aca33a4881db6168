/*
 * Backs the modal dialog that picks a tax organization and sales month for a new price monitoring
 * report. The organization selector only offers organizations that have consumption tax ("xfs")
 * enabled. On the "do" operation, the choice is checked against audited price parameter records,
 * then handed back to the parent as a JSONObject, and the dialog closes.
 */
package kd.taxc.tcct.formplugin.liquor;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.tcct.business.liquor.LiquorServiceHelper;

/**
 * 价格监测-新建报告表弹窗
 */
public class PriceMonitorNewFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener must be attached here so that beforeF7Select can narrow the taxorg
        // choices.
        OrgEdit orgEdit = this.getView().getControl("taxorg");
        orgEdit.addBeforeF7SelectListener(this);
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 操作动作
        String operateKey = args.getOperateKey();
        if ("do".equals(operateKey)) {
            DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
            // With no organization picked, the id falls back to 0, which goes into the base data
            // filter as is.
            Long taxOrgId = taxOrg == null ? 0L : taxOrg.getLong("id");
            // 校验管辖范围内有且启用白酒生产企业备案的组织不存在时，直接返回提示信息，并阻断对话框关闭功能。
            QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("tcct_price_parameter",taxOrgId);
            // Status "C" limits the check to audited price parameter records that the chosen
            // organization can use.
            QFilter statusFilter = new QFilter("status", QCP.equals, "C");
            DynamicObjectCollection taxationPrice = QueryServiceHelper.query("tcct_price_parameter", "useorg.id", new QFilter[]{statusFilter, useOrgFilter});
            // 不存在则提示并返回
            if (taxationPrice.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("此税务组织不是白酒的生产企业，无需价格监测，请重新选择税务组织。", "PriceMonitorNew_0", "taxc-tcct"));
                // Returning before close keeps the dialog open so the user can choose another
                // organization.
                return;
            }
            Date salesMonth = this.getModel().getValue("salesmonth") == null ? null : (Date) this.getModel().getValue("salesmonth");
            JSONObject params = new JSONObject();
            params.put("taxorg", taxOrgId);
            // The month travels as epoch milliseconds, or 0 when empty; the list plugin's
            // "NewPriceMonitor" callback reads "taxorg" and "salesMonth" by these exact keys.
            params.put("salesMonth", salesMonth == null ? 0L : salesMonth.getTime());
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("taxorg".equals(key)) {
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            // 税种 消费税
            Set<Long> tctbTaxMainSet = LiquorServiceHelper.checkOrgAvailable("xfs");
            // 消费税已启用的组织
            QFilter filter = new QFilter("taxorg.id", "in", tctbTaxMainSet);
            // The list supplied by the event is extended rather than replaced, so its existing
            // conditions are kept.
            customQFilters.add(filter);
            beforeF7SelectEvent.setCustomQFilters(customQFilters);
        }
    }
}

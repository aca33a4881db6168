/*
 * Restricts the pricemonitorbill reference picker to bills of the form's current org whose
 * billstatus is "C". registerListener attaches this plugin to that field, and beforeF7Select adds
 * the filter each time the lookup opens, so an org must be chosen before the picker can be used.
 */
package kd.taxc.tcct.formplugin.liquor;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class ApplyTaxationpriceEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        RefBillEdit pricemonitorbill = (RefBillEdit) this.getView().getControl("pricemonitorbill");
        pricemonitorbill.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("pricemonitorbill".equals(key)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Throwing stops the lookup and asks the user to pick a tax organization first, since
            // without an org there is no id to filter on.
            if (org == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择税务组织。", "ApplyTaxationpriceEditPlugin_0", "taxc-tcct"));
            }
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            QFilter filter = new QFilter("org.id", "=", org.getPkValue()).and("billstatus", "=", "C");
            // The new filter is appended to the event's existing custom filters and written back,
            // so earlier filters still apply.
            customQFilters.add(filter);
            beforeF7SelectEvent.setCustomQFilters(customQFilters);
        }
    }
}

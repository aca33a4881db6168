/*
 * Restricts the table pickers on a rule configuration form with eleven F7 fields to tables linked
 * to one fixed peek rule. registerListener attaches this plugin as the before-F7 listener of every
 * one of those BasedataEdit controls, so a new picker field must also be added there.
 * beforeF7Select first lets the inherited handler run. Then, for the six fields whose names start
 * with table, it looks up the peek rule ids and appends an id filter to the list the picker shows.
 */
package kd.taxc.tcct.formplugin.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

import org.apache.commons.lang3.StringUtils;

public class TcctWgkcRuleConfigPlugin extends AbstractTcctRuleConfigPlugin{

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit table = this.getControl("table");
        table.addBeforeF7SelectListener(this);
        // The amountfield controls get no filter from this class because their names fail the
        // table prefix test; only super.beforeF7Select handles them.
        BasedataEdit amountfield1 = this.getControl("amountfield1");
        amountfield1.addBeforeF7SelectListener(this);
        BasedataEdit tablefield1 = this.getControl("table1");
        tablefield1.addBeforeF7SelectListener(this);
        BasedataEdit amountfield11 = this.getControl("amountfield11");
        amountfield11.addBeforeF7SelectListener(this);
        BasedataEdit tablefield11 = this.getControl("table11");
        tablefield11.addBeforeF7SelectListener(this);
        BasedataEdit amountfield12 = this.getControl("amountfield12");
        amountfield12.addBeforeF7SelectListener(this);
        BasedataEdit tablefield12 = this.getControl("table12");
        tablefield12.addBeforeF7SelectListener(this);
        BasedataEdit amountfield13 = this.getControl("amountfield13");
        amountfield13.addBeforeF7SelectListener(this);
        BasedataEdit tablefield13 = this.getControl("table13");
        tablefield13.addBeforeF7SelectListener(this);
        BasedataEdit amountfield14 = this.getControl("amountfield14");
        amountfield14.addBeforeF7SelectListener(this);
        BasedataEdit tablefield14 = this.getControl("table14");
        tablefield14.addBeforeF7SelectListener(this);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        // table pickers only list tables bound to this rule's peek rules
        if (StringUtils.startsWith(name, "table")) {
            // Billnos are mapped to ids because the picker's peekrule field is matched on record
            // id, and the query fetches only the id property.
            DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("tctb_datasource_peek_rule", "id", new QFilter[]{new QFilter("billno", "in", getPeekruleList())});
            // If no peek rule carries the billno, ids stays empty and the filter below is still
            // added with that empty list.
            List<Long> ids = new ArrayList<Long>(12);
            if (!ObjectUtils.isEmpty(dynamicObject)) {
                for (DynamicObject obj : dynamicObject) {
                    ids.add(obj.getLong("id"));
                }
            }
            // The filter is rebuilt from a fresh query each time a picker opens, so peek rule
            // records changed since the form opened are reflected.
            QFilter peekrule = new QFilter("peekrule.fbasedataid", "in", ids);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(peekrule);
        }
    }
    /**
     * The only difference from the sales plugin is the billno returned here, and changing it
     * changes what all six table pickers offer.
     */
    public List<String> getPeekruleList() {
        return Collections.singletonList("RULE-TCCT-WGKC-0001");
    }
}

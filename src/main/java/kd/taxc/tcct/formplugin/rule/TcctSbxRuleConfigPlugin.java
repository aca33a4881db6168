/*
 * Restricts the table pickers on a rule configuration form to tables tied to one fixed peek rule.
 * registerListener hooks this plugin onto three F7 fields. Once the inherited handling has run,
 * beforeF7Select adds a filter to the list that the table and table1 pickers open.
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

public class TcctSbxRuleConfigPlugin extends AbstractTcctRuleConfigPlugin {

    @Override
    public void registerListener(EventObject e) {
        // amountfield1 is registered too, but its name fails the table prefix test, so only the
        // inherited beforeF7Select acts on it.
        BasedataEdit amountfield1 = this.getControl("amountfield1");
        amountfield1.addBeforeF7SelectListener(this);
        BasedataEdit tablefield = this.getControl("table1");
        tablefield.addBeforeF7SelectListener(this);
        BasedataEdit table = this.getControl("table");
        table.addBeforeF7SelectListener(this);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        // table pickers only list tables bound to this rule's peek rules
        if (StringUtils.startsWith(name, "table")) {
            // The billnos from getPeekruleList are turned into record ids, because the picker's
            // peekrule field is matched by id, not by billno.
            DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("tctb_datasource_peek_rule", "id", new QFilter[]{new QFilter("billno", "in", getPeekruleList())});
            List<Long> ids = new ArrayList<Long>(12);
            if (!ObjectUtils.isEmpty(dynamicObject)) {
                for (DynamicObject obj : dynamicObject) {
                    ids.add(obj.getLong("id"));
                }
            }
            QFilter peekrule = new QFilter("peekrule.fbasedataid", "in", ids);
            // The cast holds only when the F7 opens as a list; the new filter joins whatever
            // filters super.beforeF7Select already placed there.
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(peekrule);
        }
    }

    /**
     * This is public so a subclass can return other billnos; beforeF7Select is its only caller
     * shown.
     */
    public List<String> getPeekruleList() {
        return Collections.singletonList("RULE-TCCT-SALE-0001");
    }
}

// Stand-in for the base tax library's rule-template support on rule detail pages. A rule's
// fetch settings sit on entries entryentity<suffix> with fields table<suffix> (tctb_datasource:
// the entity to read), amountfield<suffix> (tctb_datasource_entry: the amount field; its
// "datasource" field names its tctb_datasource), conditionjson<suffix> / filtercondition<suffix>
// (the rows' condition as JSON and as text) and advancedconfjson<suffix>.
//
// The condition editor is the form tctb_rule_condition, opened modal with custom params
// "entity" (the table's entity), "conditionjson" / "advancedconfjson" (the current value) and
// "row"; it returns a Map {conditionjson, filtercondition} (a String for the advanced config), or
// nothing when cancelled.
package kd.taxc.bdtaxr.business.ruletemplate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.RuleTemplateDto;

public class RuleTemplateMultiSupportBusiness {

    public static final String CONDITION_FORM = "tctb_rule_condition";
    private static final String NO_TABLE = "请先选择取数来源。";

    /** The amount-field picker lists only the fields of the row's table; without a table it is cancelled. */
    public static void setRuleConfig(BeforeF7SelectEvent evt, IDataModel model, IFormView view, RuleTemplateDto dto) {
        if (!dto.field("amountfield").equals(evt.getProperty().getName())) {
            return;
        }
        Object table = value(model, dto.field("table"), evt.getRow());
        if (table == null) {
            view.showTipNotification(NO_TABLE);
            evt.setCancel(true);
            return;
        }
        evt.getCustomQFilters().add(new QFilter("datasource", "=", idOf(table)));
    }

    /** A new table on a row clears what depended on the old one: amount field, conditions, advanced config. */
    public static void propertyChanged(PropertyChangedArgs e, RuleTemplateDto dto, IFormView view) {
        if (!dto.field("table").equals(e.getProperty().getName())) {
            return;
        }
        IDataModel model = view.getModel();
        int row = e.getChangeSet()[0].getRowIndex();
        for (String field : new String[]{"amountfield", "conditionjson", "filtercondition", "advancedconfjson"}) {
            if (row >= 0) {
                model.setValue(dto.field(field), null, row);
            } else {
                model.setValue(dto.field(field), null);
            }
        }
    }

    /**
     * A Donothing operation keyed by a condition field of the template (conditionjson<suffix>,
     * filtercondition<suffix>, advancedconfjson<suffix>) opens the condition editor for the
     * entry's current row; the answer comes back to the plug-in under the operation key.
     */
    public static void beforeDoOperation(BeforeDoOperationEventArgs args, IFormView view, RuleTemplateDto dto,
                                         IFormPlugin plugin) {
        if (!(args.getSource() instanceof Donothing)) {
            return;
        }
        String opKey = ((Donothing) args.getSource()).getOperateKey();
        boolean advanced = opKey.equals(dto.field("advancedconfjson"));
        if (!advanced && !opKey.equals(dto.field("conditionjson")) && !opKey.equals(dto.field("filtercondition"))) {
            return;
        }
        IDataModel model = view.getModel();
        int row = model.getEntryCurrentRowIndex(dto.getEntryName());
        Object table = value(model, dto.field("table"), row);
        if (table == null) {
            view.showTipNotification(NO_TABLE);
            args.setCancel(true);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(CONDITION_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String valueField = advanced ? "advancedconfjson" : "conditionjson";
        parameter.setCustomParam("entity", table instanceof DynamicObject ? ((DynamicObject) table).getString("name") : null);
        parameter.setCustomParam(valueField, value(model, dto.field(valueField), row));
        parameter.setCustomParam("row", row);
        parameter.setCloseCallBack(new CloseCallBack(plugin, opKey));
        view.showForm(parameter);
    }

    /** Writes the editor's answer into the entry's current row. */
    public static void closedCallBack(ClosedCallBackEvent evt, IFormView view, RuleTemplateDto dto) {
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        IDataModel model = view.getModel();
        int row = model.getEntryCurrentRowIndex(dto.getEntryName());
        if (dto.field("advancedconfjson").equals(evt.getActionId())) {
            setValue(model, dto.field("advancedconfjson"), returnData.toString(), row);
        } else if (returnData instanceof Map) {
            Map<?, ?> data = (Map<?, ?>) returnData;
            setValue(model, dto.field("conditionjson"), data.get("conditionjson"), row);
            setValue(model, dto.field("filtercondition"), data.get("filtercondition"), row);
        } else {
            setValue(model, dto.field("conditionjson"), returnData.toString(), row);
        }
    }

    private static Object value(IDataModel model, String field, int row) {
        return row >= 0 ? model.getValue(field, row) : model.getValue(field);
    }

    private static void setValue(IDataModel model, String field, Object value, int row) {
        if (row >= 0) {
            model.setValue(field, value, row);
        } else {
            model.setValue(field, value);
        }
    }

    private static Object idOf(Object ref) {
        return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
    }
}

// Stand-in for the host platform's base-data field control: its F7 (picker) raises beforeF7Select on
// the listeners registered here (see FieldEdit for the line of field controls).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends DecimalEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    /**
     * Stand-in: a user opens the picker of this field (on an entry row, or -1 for a header field).
     * Returns the picker's list parameter after beforeF7Select, with the event's custom filters added
     * to its list filters, or null when a listener cancelled the F7.
     */
    public ListShowParameter f7(int row) {
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.getOpenStyle().setShowType(ShowType.Modal);
        String fieldKey = getKey();
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, () -> fieldKey, row, picker);
        for (BeforeF7SelectListener listener : new ArrayList<>(f7Listeners)) {
            listener.beforeF7Select(event);
            if (event.isCancel()) {
                return null;
            }
        }
        picker.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        return picker;
    }
}

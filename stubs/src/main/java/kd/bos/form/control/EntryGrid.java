// Stand-in for the host platform's entry grid: the grid of an entry of the form's model.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormModel;

public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    /** The form's model as this grid sees it: a field without a row is the entry's, at its current row. */
    public IDataModel getModel() {
        return ((FormModel) getView().getModel()).entryModel(getKey());
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /**
     * Ignores the listener in this stub, unlike the platform's grid, which calls it when a user
     * clicks a row.
     */
    public void addRowClickListener(RowClickEventListener listener) {
    }

    /** Stand-in: a user's click on the link in a cell: the row becomes the entry's current row. */
    public void hyperLinkClick(String fieldName, int row) {
        getModel().setEntryCurrentRowIndex(getKey(), row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName));
        }
    }
}

// Stand-in for the host platform's client proxy of a form view. There is no browser: each call is
// kept, in order, as one readable line (getActions()).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;

public class ClientViewProxy implements IClientViewProxy {

    private final List<String> actions = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        actions.add("invokeControlMethod " + key + "." + methodName + Arrays.deepToString(args));
    }

    public void setEntryFieldValue(Control control, String fieldKey, int row, Object value) {
        actions.add("setEntryFieldValue " + control.getKey() + "[" + row + "]." + fieldKey + "=" + value);
    }

    public void setNumFmtInfo(String key, Map<String, Object> numFmtInfo) {
        actions.add("setNumFmtInfo " + key + "=" + numFmtInfo);
    }

    public void addAction(String action, Object param) {
        actions.add("addAction " + action + "=" + param);
    }

    /** Stand-in: the client calls made so far. */
    public List<String> getActions() {
        return actions;
    }
}

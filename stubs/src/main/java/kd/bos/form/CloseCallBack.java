// Stand-in for the host platform's close callback: names the plug-in (an instance, or a class name) and
// the action id that receive the return data of a form when it closes.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;

public class CloseCallBack {

    private final Object plugin;
    private final String className;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }

    /**
     * Stand-in: delivers returnData to the named plug-in as a ClosedCallBackEvent(parentView, actionId,
     * returnData). The plug-in is the instance given to the constructor, or else the plug-in of that
     * class among parentView's plug-ins.
     */
    public void fire(IFormView parentView, Object returnData) {
        Object target = plugin;
        if (target == null && parentView instanceof FormView) {
            for (IFormPlugin candidate : ((FormView) parentView).getPlugins()) {
                if (candidate.getClass().getName().equals(className)) {
                    target = candidate;
                    break;
                }
            }
        }
        if (!(target instanceof ICloseCallBack)) {
            throw new IllegalStateException("close callback " + actionId + ": no plug-in " + className);
        }
        ((ICloseCallBack) target).closedCallBack(new ClosedCallBackEvent(parentView, actionId, returnData));
    }
}

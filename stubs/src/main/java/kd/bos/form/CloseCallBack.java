// Stand-in for the host platform's close callback: names the plug-in (an instance) and the action id
// that receive the return data of a form when it closes.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /**
     * Stand-in: delivers returnData to the named plug-in as a ClosedCallBackEvent(parentView, actionId,
     * returnData). The plug-in is the instance given to the constructor.
     */
    public void fire(IFormView parentView, Object returnData) {
        if (!(plugin instanceof ICloseCallBack)) {
            throw new IllegalStateException("close callback " + actionId + ": no plug-in " + plugin);
        }
        ((ICloseCallBack) plugin).closedCallBack(new ClosedCallBackEvent(parentView, actionId, returnData));
    }
}

// Stand-in for the host platform's app home page plug-in base.
package kd.bos.portal.plugin;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class BizAppHomePlugin extends AbstractFormPlugin {

    public void treeMenuClick(TreeNodeEvent e) {
    }
}

// Stand-in for the host platform's tree-list plug-in base: a list with a tree of groups beside it.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeListModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    public ITreeListModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public void initTreeToolbar(EventObject e) {
    }

    /** Raised when the list opens, before the tree shows (the stand-in loads no group nodes). */
    public void refreshNode(RefreshNodeEvent e) {
    }
}

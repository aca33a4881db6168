// Stand-in for the host platform's tree model of a tree list. The stand-in loads no group records:
// the caller of the stand-in builds the tree under the root (TreeNode.addChild) and picks the current
// node (kd.bos.mvc.list.ListView.selectNode). The root is current at first.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeListModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeListModel {

    private final TreeNode root = new TreeNode(null, "0", "");
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();
    private Object currentNodeId = root.getId();

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    /** The query parameters of the nodes ("order" ...), mutable. */
    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}

// Stand-in for the host platform's tree model of a tree list: the root, the current node and the
// filters of the nodes.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeListModel {

    TreeNode getRoot();

    Object getCurrentNodeId();

    /** The filters of the tree's nodes, mutable. */
    List<QFilter> getTreeFilter();
}

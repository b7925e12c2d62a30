/* Stand-in for the kd.bos platform: a tree control whose state is kept in memory. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final TreeState treeState = new TreeState();

    public Map<String, TreeNode> getNodes() {
        return nodes;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
    }

    public void deleteNode(String id) {
        nodes.remove(id);
    }

    public void updateNode(TreeNode node) {
        nodes.put(node.getId(), node);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
    }

    public void treeNodeClick(String parentId, String id) {
        treeState.focusNodeId = id;
    }

    public void expand(String id) {
        treeState.expandedNodeIds.add(id);
    }

    public void checkNodesWithoutChild(List<TreeNode> checked) {
        for (TreeNode node : checked) {
            if (!treeState.checkedNodeIds.contains(node.getId())) {
                treeState.checkedNodeIds.add(node.getId());
            }
        }
    }

    public static class TreeState {
        private final List<String> checkedNodeIds = new ArrayList<>();
        private final Set<String> expandedNodeIds = new LinkedHashSet<>();
        private String focusNodeId;

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        public Set<String> getExpandedNodeIds() {
            return expandedNodeIds;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}

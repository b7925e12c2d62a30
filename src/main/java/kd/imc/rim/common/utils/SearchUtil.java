/*
 * Searches a tree stored as JSON in the page cache for nodes whose text contains the search text,
 * ignoring case, then selects and focuses the first hit in the tree view and expands the root.
 * Nodes are visited breadth-first, so the first hit is the shallowest one, leftmost at its depth.
 * A tip notification is shown when the cache entry is missing or nothing matches.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * @Description 搜索工具类
 */
public class SearchUtil {

    /**
     * 在缓存的树中按文本搜索，并选中第一个匹配的节点
     */
    public static void searchMember(String text, IFormView view, IPageCache pageCache, TreeView treeView, String treeCacheName) {
        String treeCache = pageCache.get(treeCacheName);
        if (treeCache == null) {
            view.showTipNotification(ResManager.loadKDString("暂无相关数据。", "SearchUtil_0", "imc-rim-common"));
            return;
        }
        // The tree is deserialized on every search, so the nodes handled here are fresh copies
        // rather than the view's own objects.
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(treeCache, TreeNode.class);
        List<TreeNode> nodes = getList(text, root);
        if (!nodes.isEmpty()) {
            selectNode(nodes.get(0), treeView, root);
        } else {
            view.showTipNotification(ResManager.loadKDString("暂无相关数据。", "SearchUtil_0", "imc-rim-common"));
        }
        
    }

    /**
     * Empty search text matches every node, so the root itself comes first; results follow the
     * breadth-first order of getQueue.
     */
    public static List<TreeNode> getList(String text, TreeNode root) {
        List<TreeNode> nodes = new ArrayList<>(8);
        Queue<TreeNode> queue = getQueue(root);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            if (node.getText().toLowerCase().contains(text.toLowerCase())) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * The node is updated and clicked via its parent id before focusing, and only the root is
     * expanded afterwards.
     */
    public static void selectNode(TreeNode fnode, TreeView tree, TreeNode root) {
        updateNode(fnode, tree);
        tree.treeNodeClick(fnode.getParentid(), fnode.getId());
        tree.focusNode(fnode);
        expand(tree, root);
    }

    /**
     * Flattens the tree breadth-first with the root first; a null child list counts as a leaf.
     */
    public static Queue<TreeNode> getQueue(TreeNode root) {
        Queue<TreeNode> queue = new LinkedList<>();
        Queue<TreeNode> result = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            result.add(node);
            List<TreeNode> children = node.getChildren();
            if(children != null){
                for (TreeNode child : children) {
                    queue.add(child);
                }
            }
        }
        return result;
    }

    private static void updateNode(TreeNode node, TreeView tree) {
        // Checked ids are read before updateNode and re-applied afterwards through bare nodes that
        // carry only an id.
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        tree.updateNode(node);
        List<TreeNode> list = new ArrayList<>(checkedNodeIds.size());
        for (String checkedNodeId : checkedNodeIds) {
            TreeNode e = new TreeNode();
            e.setId(checkedNodeId);
            list.add(e);
        }
        tree.checkNodesWithoutChild(list);
    }

    public static void expand(TreeView treeView, TreeNode root) {
        treeView.expand(root.getId());
    }
}

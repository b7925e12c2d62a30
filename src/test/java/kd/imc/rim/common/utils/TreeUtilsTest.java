/*
 * Builds four nodes into a TreeView with TreeUtils and checks the top-level nodes, the long
 * numbers, the level data and the cached root. It then searches with SearchUtil: a match should
 * take the focus and expand the root, and a miss should raise exactly one tip. Build and search
 * share one map through the IPageCache wrappers, so search sees what build stored. The IFormView
 * is a dynamic proxy that records tip messages.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

class TreeUtilsTest {

    private static TreeNode node(String id, String parent, String text) {
        TreeNode node = new TreeNode();
        node.setId(id);
        node.setParentid(parent);
        node.setText(text);
        return node;
    }

    /**
     * Each call makes a new wrapper over the same map, so values written through one wrapper are
     * read through another.
     */
    static IPageCache pageCache(Map<String, String> map) {
        return new IPageCache() {
            public String get(String key) {
                return map.get(key);
            }

            public void put(String key, String value) {
                map.put(key, value);
            }

            public void remove(String key) {
                map.remove(key);
            }
        };
    }

    @Test
    void buildsTheTreeIntoTheViewAndSearchSelectsTheFirstMatch() {
        TreeView treeView = new TreeView();
        treeView.setKey("orgtree");
        Map<String, String> cache = new HashMap<>();
        // Node 4 names parent 9, which does not exist, so it is expected at top level next to node
        // 1, with the roots in order "1", "4".
        List<TreeNode> nodes = new ArrayList<>(Arrays.asList(node("1", "0", "Group"), node("2", "1", "East Branch"),
                node("3", "2", "Shanghai Office"), node("4", "9", "Orphan")));
        TreeUtils.build(treeView, nodes, pageCache(cache), true);

        assertEquals(Arrays.asList("1", "4"), new ArrayList<>(treeView.getNodes().keySet()));
        TreeNode shanghai = treeView.getNodes().get("1").getChildren().get(0).getChildren().get(0);
        // The long number joins the ids from the root down: 1, 2, 3 gives "1.2.3". The level is
        // stored as the string "3" in the node's data map under LEVEL.
        assertEquals("1.2.3", shanghai.getLongNumber());
        assertEquals("3", ((Map<?, ?>) shanghai.getData()).get(TreeUtils.LEVEL));
        // The cached root under the tree key is the default root id, not node "1".
        assertEquals(TreeUtils.DEFAULT_ROOT_ID, TreeUtils.getCache(pageCache(cache), "orgtree").getId());

        List<String> tips = new ArrayList<>();
        // Every other method returns null. That only works for methods returning void or an
        // object; a method returning a primitive would fail when null is unboxed.
        IFormView view = (IFormView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IFormView.class},
                (proxy, method, args) -> {
                    if ("showTipNotification".equals(method.getName())) {
                        tips.add((String) args[0]);
                    }
                    return null;
                });
        // "SHANGHAI" finds "Shanghai Office" despite the case, so node 3 takes the focus and the
        // default root is expanded.
        SearchUtil.searchMember("SHANGHAI", view, pageCache(cache), treeView, "orgtree");
        assertEquals("3", treeView.getTreeState().getFocusNodeId());
        assertTrue(treeView.getTreeState().getExpandedNodeIds().contains(TreeUtils.DEFAULT_ROOT_ID));
        SearchUtil.searchMember("Beijing", view, pageCache(cache), treeView, "orgtree");
        // "Beijing" matches no node and raises the only tip; the successful search before it
        // raised none.
        assertEquals(1, tips.size());
    }
}

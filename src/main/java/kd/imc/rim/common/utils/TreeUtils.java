/*
 * Builds a TreeView from a flat list of nodes linked by parent id, then caches the finished tree
 * as JSON in the page cache under the view's key so that getCache can restore it. build picks the
 * roots and groups the other nodes by parent id. findChildren then walks down from each root,
 * setting the level entry of each node's data map and a dot-joined path of ids in longNumber.
 * expandAll and expandChild read those levels to decide which nodes to open.
 */
package kd.imc.rim.common.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

public class TreeUtils {

	private static Log logger = LogFactory.getLog(TreeUtils.class);

	public static final String LEVEL = "level";
	public static final String DEFAULT_ROOT_ID = "-1";

	/**
	 * Returns a new empty TreeNode rather than null when nothing is cached under cacheName.
	 */
	public static TreeNode getCache(IPageCache pageCache, String cacheName) {
		String cacheRe = pageCache.get(cacheName);
		if (StringUtils.isNotEmpty(cacheRe)) {
			return SerializationUtils.fromJsonString(cacheRe, TreeNode.class);
		}
		return new TreeNode();
	}


	/**
	 * 构建树型结构
	 *
	 * @param treeView
	 *            树控件
	 * @param treeNodes
	 *            原始节点列表
	 * @param pageCache
	 *            页面缓存
	 * @param expand
	 *            是否展开树
	 */
	public static void build(TreeView treeView, List<TreeNode> treeNodes, IPageCache pageCache, boolean expand) {
		Map<String, List<TreeNode>> nodeMap = Maps.newHashMapWithExpectedSize(10);
		List<TreeNode> roots = Lists.newArrayListWithCapacity(100);
		List<String> idList = treeNodes.stream().map(TreeNode::getId).collect(Collectors.toList());
		for (TreeNode node : treeNodes) {
			// 默认节点不加
			if ("0".equals(node.getId())) {
				continue;
			}
			Map<String, String> data = (Map<String, String>) node.getData();
			if (null == data) {
				data = new HashMap<>();
			}
			// Every kept node starts at level 1; findChildren later overwrites the level of each
			// node reached below a root.
			data.put(LEVEL, "1");
			// A node becomes a root when its parent id is empty, is "0", or names no id in the
			// input list; its parent id is cleared so all roots share the "" group in nodeMap.
			if (StringUtils.isEmpty(node.getParentid()) || node.getParentid().equals("0")) {
				node.setParentid("");
				node.setData(data);
				roots.add(node);
			} else if (!idList.contains(node.getParentid())) {
				// 父节点不在列表中时作为根节点
				node.setParentid("");
				node.setData(data);
				roots.add(node);
			}
			// Groups each node under its parent id, roots included under "", so findChildren can
			// fetch a node's children by its id in one lookup.
			if (nodeMap.containsKey(node.getParentid())) {
				nodeMap.get(node.getParentid()).add(node);
			} else {
				List<TreeNode> list = new ArrayList<>();
				list.add(node);
				nodeMap.put(node.getParentid(), list);
			}
		}

		// 组装子节点
		for (TreeNode root : roots) {
			// Seeds the path, so a root A with child B and grandchild C gets longNumbers A, A.B
			// and A.B.C with levels 1, 2 and 3.
			root.setLongNumber(root.getId());
			findChildren(root, nodeMap);
			treeView.addNode(root);
			if (expand) {
				// 设置全部展开
				expandAll(treeView, root);
			}
		}

		// 缓存树结构
		if (pageCache != null && !roots.isEmpty()) {
			// With several roots, a synthetic node with id -1 holds them so the cache still stores
			// a single tree; a lone root is cached as it is.
			if (roots.size() > 1) {
				TreeNode node = new TreeNode();
				node.setId(DEFAULT_ROOT_ID);
				node.setText("");
				node.setChildren(roots);
				putCache(pageCache, treeView.getKey(), node);
			} else {
				putCache(pageCache, treeView.getKey(), roots.get(0));
			}
		}
	}

	/**
	 * Sets the nodeMap list itself as the node's children, then recurses depth first, giving each
	 * child its parent's level plus one and its parent's longNumber plus "." and its own id.
	 */
	public static void findChildren(TreeNode treeNode, Map<String, List<TreeNode>> nodeMap) {
		int parLevel = getLevel(treeNode);
		List<TreeNode> nodes = nodeMap.get(treeNode.getId());
		if (!CollectionUtils.isEmpty(nodes)) {
			treeNode.setChildren(nodes);
			treeNode.getChildren().forEach(o -> {
				Map<String, String> data = (Map<String, String>) o.getData();
				if (null == data) {
					data = new HashMap<>(8);
				}
				data.put(LEVEL, String.valueOf(parLevel + 1));
				o.setData(data);
				o.setLongNumber(treeNode.getLongNumber() + "." + o.getId());
				findChildren(o, nodeMap);
			});
		}
	}

	private static int getLevel(TreeNode treeNode) {
		Map<String, String> data = (Map<String, String>) treeNode.getData();
		// Expects the node's data to be a non-null map; a missing level entry counts as 1.
		return Integer.parseInt(data.getOrDefault(LEVEL, "1"));
	}

	/**
	 * 树型展开
	 *
	 * @param treeView 树
	 * @param treeNode 根结点
	 */
	public static void expandAll(TreeView treeView, TreeNode treeNode) {
		if (treeNode != null) {
			// 展开节点及其子节点
			if (treeNode.getChildren() != null) {
				treeNode.setIsOpened(true);
				// Opens children down to level 10, then deletes and re-adds the node so the view
				// picks up the new open state.
				expandChild(treeNode, 10);
			}

			treeView.deleteNode(treeNode.getId());
			treeView.addNode(treeNode);
		}
	}

	/**
	 * 树型结构放入缓存
	 */
	public static void putCache(IPageCache pageCache, String cacheName, Object cacheObj) {
		if (cacheObj != null) {
			pageCache.put(cacheName, SerializationUtils.toJsonString(cacheObj));
		}
	}

	/**
	 * 递进展开节点
	 *
	 * @param treeNode  根结点
	 * @param expendLevel 需要展开的层级数
	 */
	public static void expandChild(TreeNode treeNode, int expendLevel) {
		if (treeNode != null) {
			Map<String, String> data = (Map<String, String>) treeNode.getData();
			int currentLevel = 0;
			if (data != null) {
				// A node without data counts as level 0; only nodes whose level is below
				// expendLevel open their children, so with 10 the children of nodes at level 10 or
				// deeper stay closed.
				currentLevel = Integer.parseInt(data.getOrDefault("level", "0"));
			}
			if (currentLevel < expendLevel) {
				treeNode.getChildren().forEach(t -> {
					// Leaves have null children and are neither opened nor visited.
					if (t.getChildren() != null) {
						t.setIsOpened(true);
						expandChild(t, expendLevel);
					}
				});
			}
		}
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.ui.tree.TreeUtil, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.ui.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Tree helpers. */
public final class TreeUtil {

	private TreeUtil() {
	}

	/** Expands all rows. */
	public static void expandAll(@NotNull JTree tree) {
		for (int row = 0; row < tree.getRowCount(); row++) {
			tree.expandRow(row);
		}
	}

	/** Selects the first row. */
	public static void selectFirstNode(@Nullable JTree tree) {
		if (tree != null && tree.getRowCount() > 0) {
			tree.setSelectionRow(tree.isRootVisible() || tree.getRowCount() == 1 ? 0 : 1);
		}
	}

	/** Sorts the children of every node of the model by the comparator. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void sort(@NotNull DefaultTreeModel model, @Nullable Comparator comparator) {
		if (comparator != null && model.getRoot() instanceof MutableTreeNode root) {
			sort(root, comparator);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void sort(MutableTreeNode node, Comparator comparator) {
		List<MutableTreeNode> children = new ArrayList<>();
		for (Enumeration<? extends TreeNode> e = node.children(); e.hasMoreElements();) {
			children.add((MutableTreeNode) e.nextElement());
		}
		if (children.isEmpty()) {
			return;
		}
		children.sort(comparator);
		while (node.getChildCount() > 0) {
			node.remove(0);
		}
		for (int i = 0; i < children.size(); i++) {
			node.insert(children.get(i), i);
			sort(children.get(i), comparator);
		}
	}

	/** The nodes of the subtree in depth-first pre-order. */
	public static List<DefaultMutableTreeNode> listOf(DefaultMutableTreeNode root) {
		List<DefaultMutableTreeNode> nodes = new ArrayList<>();
		for (Enumeration<TreeNode> e = root.preorderEnumeration(); e.hasMoreElements();) {
			nodes.add((DefaultMutableTreeNode) e.nextElement());
		}
		return Collections.unmodifiableList(nodes);
	}
}

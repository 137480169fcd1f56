package com.melnevo.ide.intellij.util.ui;

import com.intellij.ide.TreeExpander;
import com.intellij.ui.dualView.TreeTableView;
import com.intellij.util.ui.tree.TreeUtil;

import java.util.Objects;

import javax.swing.JTree;

/**
 * {@link TreeExpander} for the tree of a {@link TreeTableView}, backing the "Expand All" and "Collapse All" actions.
 */
public class TreeTableViewExpander implements TreeExpander {

	private final TreeTableView treeTable;

	public TreeTableViewExpander(TreeTableView treeTable) {
		this.treeTable = Objects.requireNonNull(treeTable);
	}

	@Override
	public void expandAll() {
		TreeUtil.expandAll(treeTable.getTree());
	}

	@Override
	public boolean canExpand() {
		JTree tree = treeTable.getTree();
		for (int row = 0; row < tree.getRowCount(); row++) {
			if (tree.isCollapsed(row) && !tree.getModel().isLeaf(tree.getPathForRow(row).getLastPathComponent())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void collapseAll() {
		JTree tree = treeTable.getTree();
		// Bottom-up, so collapsing a row does not shift the rows still to be collapsed.
		for (int row = tree.getRowCount() - 1; row >= 0; row--) {
			tree.collapseRow(row);
		}
	}

	@Override
	public boolean canCollapse() {
		JTree tree = treeTable.getTree();
		for (int row = 0; row < tree.getRowCount(); row++) {
			if (tree.isExpanded(row)) {
				return true;
			}
		}
		return false;
	}
}

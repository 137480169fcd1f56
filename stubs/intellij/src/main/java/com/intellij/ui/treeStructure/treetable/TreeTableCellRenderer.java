/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.treeStructure.treetable.TreeTableCellRenderer, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.treeStructure.treetable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/** Renders the tree column of a tree table by painting the row of its tree. */
public class TreeTableCellRenderer implements TableCellRenderer {

	private final TreeTable table;
	private final TreeTableTree tree;

	/** Creates the renderer. */
	public TreeTableCellRenderer(TreeTable table, TreeTableTree tree) {
		this.table = table;
		this.tree = tree;
	}

	/** Sets how the tree renders its nodes. */
	public void setCellRenderer(TreeCellRenderer treeCellRenderer) {
		tree.setCellRenderer(treeCellRenderer);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		tree.setRowHeight(table.getRowHeight());
		tree.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		tree.setVisibleRow(row);
		return tree;
	}

	/** The table. */
	public TreeTable getTable() {
		return table;
	}
}

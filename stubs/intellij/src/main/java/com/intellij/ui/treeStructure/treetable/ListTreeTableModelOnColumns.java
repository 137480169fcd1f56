/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.treeStructure.treetable;

import com.intellij.util.ui.ColumnInfo;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;

/** A tree table model over tree nodes, with one {@link ColumnInfo} per column. */
public class ListTreeTableModelOnColumns extends DefaultTreeModel implements TreeTableModel {

	private static final long serialVersionUID = 1L;

	private final ColumnInfo[] columns;

	/** Creates the model. */
	public ListTreeTableModelOnColumns(@NotNull TreeNode root, ColumnInfo @NotNull [] columns) {
		super(root);
		this.columns = columns.clone();
	}

	/** The columns. */
	public ColumnInfo[] getColumnInfos() {
		return columns;
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return columns[column].getName();
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return columns[column].getColumnClass();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getValueAt(Object node, int column) {
		return columns[column].valueOf(node);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isCellEditable(Object node, int column) {
		return columns[column].isCellEditable(node);
	}

	@Override
	public void setValueAt(Object aValue, Object node, int column) {
	}

	@Override
	public void setTree(JTree tree) {
	}
}

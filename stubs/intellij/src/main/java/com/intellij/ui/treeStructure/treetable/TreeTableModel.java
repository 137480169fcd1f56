/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.treeStructure.treetable.TreeTableModel, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.treeStructure.treetable;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/** A tree model whose nodes have values per column. */
public interface TreeTableModel extends TreeModel {

	/** Number of columns. */
	int getColumnCount();

	/** Name of a column. */
	String getColumnName(int column);

	/** Class of a column's values. */
	Class<?> getColumnClass(int column);

	/** The value of a node in a column. */
	Object getValueAt(Object node, int column);

	/** Whether the cell is editable. */
	boolean isCellEditable(Object node, int column);

	/** Sets a cell's value. */
	void setValueAt(Object aValue, Object node, int column);

	/** Tells the model the tree showing it. */
	void setTree(JTree tree);
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.treeStructure.treetable.TreeTableTree, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.treeStructure.treetable;

import java.awt.Graphics;

import javax.swing.JTree;

/** The tree of a tree table; it paints one row at a time as the tree column's renderer. */
public class TreeTableTree extends JTree {

	private static final long serialVersionUID = 1L;

	private final TreeTable treeTable;
	private int visibleRow;

	/** Creates the tree of the table. */
	public TreeTableTree(TreeTableModel model, TreeTable treeTable) {
		super(model);
		this.treeTable = treeTable;
		setRootVisible(false);
		setShowsRootHandles(true);
		setToggleClickCount(2);
	}

	/** The table. */
	public TreeTable getTreeTable() {
		return treeTable;
	}

	/** Sets the row painted next. */
	public void setVisibleRow(int row) {
		this.visibleRow = row;
	}

	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, 0, w, treeTable.getHeight());
	}

	@Override
	public void paint(Graphics g) {
		g.translate(0, -visibleRow * getRowHeight());
		super.paint(g);
	}
}

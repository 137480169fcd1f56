/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.treeStructure.treetable.TreeColumnInfo, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.treeStructure.treetable;

import com.intellij.util.ui.ColumnInfo;

import org.jetbrains.annotations.NotNull;

/** The tree column of a tree table: its values are the nodes themselves. */
@SuppressWarnings("rawtypes")
public class TreeColumnInfo extends ColumnInfo {

	/** Creates the tree column. */
	public TreeColumnInfo(@NotNull String name) {
		super(name);
	}

	@Override
	public Class<?> getColumnClass() {
		return TreeTableModel.class;
	}

	@Override
	public Object valueOf(Object object) {
		return object;
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.SmartExpander, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;

import org.jetbrains.annotations.NotNull;

/** Collapses the children of a node when it is collapsed. */
public final class SmartExpander {

	private SmartExpander() {
	}

	/** Installs on the tree. */
	public static void installOn(@NotNull JTree tree) {
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent event) {
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent event) {
				javax.swing.tree.TreePath path = event.getPath();
				for (int row = tree.getRowCount() - 1; row >= 0; row--) {
					javax.swing.tree.TreePath rowPath = tree.getPathForRow(row);
					if (rowPath != null && path.isDescendant(rowPath) && !path.equals(rowPath)) {
						tree.collapsePath(rowPath);
					}
				}
			}
		});
	}
}

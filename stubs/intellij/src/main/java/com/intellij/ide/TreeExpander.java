/*
 * Stand-in for the IntelliJ Platform class com.intellij.ide.TreeExpander, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ide;

/** Expands and collapses a tree. */
public interface TreeExpander {

	/** Expands all nodes. */
	void expandAll();

	/** Whether anything can be expanded. */
	boolean canExpand();

	/** Collapses all nodes. */
	void collapseAll();

	/** Whether anything can be collapsed. */
	boolean canCollapse();
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.ide.projectView.impl.AbstractProjectViewPane, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ide.projectView.impl;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.Nullable;

/** A pane of the project view. */
public class AbstractProjectViewPane {

	private final JTree tree = new JTree(new DefaultMutableTreeNode());

	/** The tree. */
	public @Nullable JTree getTree() {
		return tree;
	}
}

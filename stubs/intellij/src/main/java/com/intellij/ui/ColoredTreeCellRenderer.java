/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.ColoredTreeCellRenderer, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import org.jetbrains.annotations.NotNull;

/** A tree cell renderer built from styled fragments. */
public abstract class ColoredTreeCellRenderer extends SimpleColoredComponent implements TreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		clear();
		setToolTipText(null);
		customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus);
		return this;
	}

	/** Fills in icon and fragments for the value. */
	public abstract void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus);
}

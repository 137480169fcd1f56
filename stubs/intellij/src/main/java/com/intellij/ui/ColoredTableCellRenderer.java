/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.ColoredTableCellRenderer, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

/** A table cell renderer built from styled fragments. */
public abstract class ColoredTableCellRenderer extends SimpleColoredComponent implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean selected,
			boolean hasFocus, int row, int column) {
		clear();
		setOpaque(true);
		setBackground(selected ? table.getSelectionBackground() : table.getBackground());
		customizeCellRenderer(table, value, selected, hasFocus, row, column);
		return this;
	}

	/** Fills in icon and fragments for the value. */
	protected abstract void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected,
			boolean hasFocus, int row, int column);
}

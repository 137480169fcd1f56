package com.melnevo.ide.intellij.util.ui;

import com.google.common.annotations.VisibleForTesting;
import com.intellij.ui.treeStructure.treetable.TreeColumnInfo;
import com.intellij.ui.treeStructure.treetable.TreeTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;

/**
 * Adapted implementation of {@link ColumnInfo} based on {@link TreeTable}. 
 * {@link TreeTable} requires a {@link TreeColumnInfo} rather than a {@link ColumnInfo}. Since some methods need to be 
 * overridden in order to use a {@link TreeCellRenderer} for a {@link TreeTable}, it is not possible to simply wrap an 
 * existing {@link ColumnInfoBase} instance.
 * Wrapping a {@link TreeCellRenderer} manually is impossible, because its methods consume an object instead of an index
 * which makes the conversion lossy and it does not allow for {@link TreeTableCellRenderer} to do any unwrapping properly.
 */
public abstract class TreeColumnInfoBase extends TreeColumnInfo {
	private @MonotonicNonNull TableCellRenderer renderer = null;

	public TreeColumnInfoBase(String name) {
		super(name);
	}

	@Override
	public TableCellRenderer getRenderer(Object item) {
		// The renderer is created once on first use and shared by all rows. The item argument is
		// not used.
		if (renderer == null) {
			renderer = bridge(createTreeCellRenderer());
		}
		return renderer;
	}

	/**
	 * Creates a {@link TreeCellRenderer} that should be used for the column.
	 */
	@VisibleForTesting
	protected abstract TreeCellRenderer createTreeCellRenderer();

	private static TableCellRenderer bridge(TreeCellRenderer delegate) {
		// TreeTable needs its own TreeTableCellRenderer, which draws the tree part, so this bridge
		// routes the column through it instead of rendering directly.
		return new DefaultTableCellRenderer() {
			// The table's default renderer for the column class must be a TreeTableCellRenderer,
			// or the cast fails. That renderer may be shared by several columns, so the delegate
			// is set again on every call. Otherwise the last column to set it would draw all of
			// them.
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
				// unwrap to access the right TreeTableCellRenderer
				TreeTableCellRenderer treeTableRenderer = (TreeTableCellRenderer) table.getDefaultRenderer(
					table.getColumnClass(column));
				// inject the correct TreeCellRenderer
				treeTableRenderer.setCellRenderer(delegate);
				// delegate rendering to the correct TableRenderer
				return treeTableRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		};
	}

}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.ui.ColumnInfo, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.ui;

import java.util.Comparator;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A column of a table: its name and how items give values. */
public abstract class ColumnInfo<Item, Aspect> {

	private final String name;

	/** Creates a column. */
	public ColumnInfo(@NotNull String name) {
		this.name = Objects.requireNonNull(name);
	}

	/** The name. */
	public @NotNull String getName() {
		return name;
	}

	/** The value of an item. */
	public abstract @Nullable Aspect valueOf(Item item);

	/** The class of the values. */
	public @NotNull Class<?> getColumnClass() {
		return String.class;
	}

	/** How items are sorted by this column, or null. */
	public @Nullable Comparator<Item> getComparator() {
		return null;
	}

	/** Whether sortable. */
	public final boolean isSortable() {
		return getComparator() != null;
	}

	/** The renderer for the item, or null for the default. */
	public @Nullable TableCellRenderer getRenderer(Item item) {
		return null;
	}

	/** A string to size the column by, or null. */
	public @Nullable String getPreferredStringValue() {
		return null;
	}

	/** Extra width next to the preferred string. */
	public int getAdditionalWidth() {
		return 0;
	}

	/** A fixed width, or -1. */
	public int getWidth(JTable table) {
		return -1;
	}

	/** Whether cells are editable. */
	public boolean isCellEditable(Item item) {
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}

package com.melnevo.ide.intellij.util.ui;

import com.intellij.util.ui.ColumnInfo;

/**
 * Defines what functionality a class must provide to serve as a source for column visibility changes.
 */
public interface IColumnOwner {

	/**
	 * Drives the checked state shown by ToggleColumnVisibilityAction.
	 */
	boolean isColumnVisible(ColumnInfo<?, ?> column);

	void setColumnVisible(ColumnInfo<?, ?> column, boolean visible);
}

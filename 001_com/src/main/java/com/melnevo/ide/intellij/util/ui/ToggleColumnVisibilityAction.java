/*
 * Builds a menu group with one on/off toggle per table column, and each toggle reads and writes
 * that column's visibility through a shared column owner. createActions is the entry point. The
 * toggles keep no visibility state of their own, so the owner is the single place it lives.
 */
package com.melnevo.ide.intellij.util.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.util.ui.ColumnInfo;

import java.text.MessageFormat;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Provides a "toggle visibility" action per column in the {@link IColumnOwner}. */
public class ToggleColumnVisibilityAction extends ToggleAction {

	private final ColumnInfo column;
	private final IColumnOwner owner;

	/** Constructs a new action for the given column. */
	private ToggleColumnVisibilityAction(IColumnOwner owner, ColumnInfo column) {
		// The label is the column name plus "Column", so a column named "Size" shows as "Size
		// Column".
		super(MessageFormat.format("{0} Column", column.getName()));
		this.column = column;
		this.owner = owner;
	}

	@Override
	public boolean isSelected(AnActionEvent e) {
		// The description is recomputed on every state query, so the tooltip always names the
		// opposite of what is currently shown.
		boolean visible = owner.isVisible(column);
		if (visible) {
			e.getPresentation().setDescription(MessageFormat.format("Hide the {0} column", column.getName()));
		} else {
			e.getPresentation().setDescription(MessageFormat.format("Show the {0} column", column.getName()));
		}
		return visible;
	}

	@Override
	public void setSelected(AnActionEvent e, boolean selected) {
		// Visibility is only forwarded to the owner, so the next isSelected call reads back
		// whatever the owner actually applied.
		owner.setVisible(column, selected);
	}

	@NotNull
	public static ActionGroup createActions(IColumnOwner owner, List<ColumnInfo> columnInfos) {
		DefaultActionGroup columnVisibilityActions = new DefaultActionGroup();
		// An empty list yields an empty group, without the "Columns" separator.
		if (!columnInfos.isEmpty()) {
			columnVisibilityActions.addSeparator("Columns");
			for (ColumnInfo columnInfo : columnInfos) {
				columnVisibilityActions.add(new ToggleColumnVisibilityAction(owner, columnInfo));
			}
		}
		return columnVisibilityActions;
	}
}

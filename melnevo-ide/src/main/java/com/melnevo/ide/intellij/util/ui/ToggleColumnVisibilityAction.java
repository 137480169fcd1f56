/*
 * Builds a menu group of checkable actions, one per column, that show or hide columns of an
 * IColumnOwner. Actions are created only through createActions, because the constructor is
 * private. Each isSelected call reads the state from the owner, and toggling writes it back with
 * setColumnVisible, so the owner holds the visibility state. All texts come from keys under the
 * ToggleColumnVisibilityAction prefix in this package's bundle.
 */
package com.melnevo.ide.intellij.util.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.DumbAware;
import com.intellij.util.ui.ColumnInfo;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Action for toggling the visibility of columns in a {@link IColumnOwner}
 */
public class ToggleColumnVisibilityAction extends ToggleAction implements DumbAware {

	private final ColumnInfo<?, ?> column;
	private final IColumnOwner owner;

	private ToggleColumnVisibilityAction(IColumnOwner owner, ColumnInfo<?, ?> column) {
		// The column name is passed as argument {0} of the pattern. A column named "Size" thus
		// gets its own menu text.
		super(MessageBundles.getMessage(ToggleColumnVisibilityAction.class, "ToggleColumnVisibilityAction.text.pattern",
				column.getName()));
		this.column = column;
		this.owner = owner;
	}

	@Override
	public boolean isSelected(@NonNull AnActionEvent event) {
		boolean visible = owner.isColumnVisible(column);
		// The description is refreshed on every state query, so the tooltip always matches whether
		// the column is currently shown or hidden.
		if (visible) {
			event.getPresentation().setDescription(MessageBundles
					.getMessage(getClass(), "ToggleColumnVisibilityAction.enabledText",
							column.getName()));
		} else {
			event.getPresentation().setDescription(MessageBundles
					.getMessage(getClass(), "ToggleColumnVisibilityAction.disabledText",
							column.getName()));
		}
		return visible;
	}

	@Override
	public void setSelected(@NonNull AnActionEvent event, boolean selected) {
		owner.setColumnVisible(column, selected);
	}

	/**
	 * Creates a group with a heading and one toggle action per column, or an empty group if there are no columns.
	 */
	public static ActionGroup createActions(IColumnOwner owner, List<ColumnInfo<?, ?>> columnInfos) {
		// Returning the shared empty group avoids showing a heading with no entries under it.
		if (columnInfos.isEmpty()) {
			return ActionGroup.EMPTY_GROUP;
		}

		DefaultActionGroup columnVisibilityActions = new DefaultActionGroup();
		// The separator carries the heading text, so the column entries appear under a title.
		columnVisibilityActions.add(Separator.create(MessageBundles
				.getMessage(ToggleColumnVisibilityAction.class, "ToggleColumnVisibilityAction.columnsHeading.text")));
		for (ColumnInfo<?, ?> columnInfo : columnInfos) {
			columnVisibilityActions.add(new ToggleColumnVisibilityAction(owner, columnInfo));
		}
		return columnVisibilityActions;
	}

	@Override
	public @NonNull ActionUpdateThread getActionUpdateThread() {
		// isSelected, and the presentation changes it makes, run on the Swing event dispatch
		// thread.
		return ActionUpdateThread.EDT;
	}
}

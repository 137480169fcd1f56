package com.melnevo.ide.intellij.findings.window;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.ColumnInfo;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.intellij.IntelliJIds;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.util.ui.IColumnOwner;
import com.melnevo.ide.intellij.util.ui.ToggleColumnVisibilityAction;
import com.melnevo.ide.intellij.util.ui.TreeTablePanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serial;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The tree table of the Findings tool window: the finding message as tree column, followed by the category, group and
 * lines columns, with the truncation banner above it.
 * <p>
 * Which of the non-tree columns are shown is kept in {@link UiPreferences#getFindingsWindowColumns()} by column name;
 * the tree column is always shown.
 */
class FindingsTreeTablePanel extends TreeTablePanel implements IColumnOwner, Disposable, PropertyChangeListener {

	@Serial
	private static final long serialVersionUID = 1L;

	private final transient UiPreferences uiPreferences;

	FindingsTreeTablePanel(Project project, @Nullable String title, FindingsTruncationBanner truncationBanner) {
		super(title, createColumns(project));
		this.uiPreferences = project.getService(UiPreferences.class);
		Objects.requireNonNull(truncationBanner);

		// The banner sits above the scrolled tree table, outside the scroll pane.
		JComponent treeTableContent = Objects.requireNonNull(getContent());
		JPanel content = new JPanel(new BorderLayout());
		content.add(truncationBanner, BorderLayout.NORTH);
		content.add(treeTableContent, BorderLayout.CENTER);
		setContent(content);

		uiPreferences.addPropertyChangeListener(this);
	}

	private static List<ColumnInfo<?, ?>> createColumns(Project project) {
		// The tree column must come first: TreeTablePanel sorts by the first column.
		return ImmutableList.of(new FindingMessageColumnInfo(project), FindingCategoryColumnInfo.getInstance(),
				FindingGroupColumnInfo.getInstance(), FindingLinesColumnInfo.getInstance());
	}

	@Override
	protected List<ColumnInfo<?, ?>> getVisibleColumns() {
		return getColumns().stream().filter(this::isColumnVisible).toList();
	}

	@Override
	public boolean isColumnVisible(ColumnInfo<?, ?> column) {
		return isTreeColumn(column) || uiPreferences.getFindingsWindowColumns().contains(column.getName());
	}

	@Override
	public void setColumnVisible(ColumnInfo<?, ?> column, boolean visible) {
		if (isTreeColumn(column)) {
			// The tree column cannot be hidden.
			return;
		}
		Set<String> visibleColumns = uiPreferences.getFindingsWindowColumns();
		if (visible) {
			visibleColumns.add(column.getName());
		} else {
			visibleColumns.remove(column.getName());
		}
		// The preferences fire a property change, which updates the shown columns.
		uiPreferences.setFindingsWindowColumns(visibleColumns);
	}

	/** Adds the toggles for the visibility of the non-tree columns to the given menu. */
	void addAppearanceActions(DefaultActionGroup appearanceMenu) {
		List<ColumnInfo<?, ?>> toggleableColumns = getColumns().stream().filter(column -> !isTreeColumn(column))
				.toList();
		appearanceMenu.add(ToggleColumnVisibilityAction.createActions(this, toggleableColumns));
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		switch (event.getPropertyName()) {
			case UiPreferences.FINDINGS_WINDOW_COLUMNS_PROPERTY -> updateVisibleColumns();
			// The file icons are drawn by the tree column's renderer, which reads the preference on each paint.
			case UiPreferences.FINDINGS_WINDOW_DETAILED_FILE_ICONS -> getTreeTable().repaint();
			default -> {
				// Other properties don't affect the table.
			}
		}
	}

	/** Offers the selected finding also under {@link IntelliJIds.DataKeys#IDE_FINDING}, which the finding actions read. */
	@Override
	public @Nullable Object getData(String dataId) {
		if (IntelliJIds.DataKeys.IDE_FINDING.is(dataId)) {
			return super.getData(PlatformDataKeys.SELECTED_ITEM.getName()) instanceof IdeFinding finding ? finding : null;
		}
		return super.getData(dataId);
	}

	@Override
	public void dispose() {
		uiPreferences.removePropertyChangeListener(this);
	}
}

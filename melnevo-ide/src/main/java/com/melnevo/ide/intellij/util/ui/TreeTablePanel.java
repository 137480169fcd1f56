/*
 * Wraps a single-selection tree table in a scrollable tool-window panel, built over a fixed column
 * list and a root node that callers fill. Columns are hidden by shrinking them to zero width.
 * Subclasses narrow getVisibleColumns and call updateVisibleColumns, which also runs in addNotify.
 * reload sorts by the first column when it is sortable, reloads the model from the root and
 * selects the earlier nodes again. getData gives the user objects of the selected nodes to the
 * action system.
 */
package com.melnevo.ide.intellij.util.ui;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.ui.SmartExpander;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.dualView.TreeTableView;
import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns;
import com.intellij.ui.treeStructure.treetable.TreeTableModel;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.tree.TreeUtil;

import java.io.Serial;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Panel containing a {@link TreeTableView}
 */
public class TreeTablePanel extends SimpleToolWindowPanel implements DataProvider {

	@Serial
	private static final long serialVersionUID = 1L;
	private final ListTreeTableModelOnColumns model;
	/**
	 * The copy fixes the column order. A table column's model index is a position in this list.
	 */
	private final ImmutableList<ColumnInfo<?, ?>> columns;
	private final TreeTableView treeTable;

	/**
	 * Holds the actual data.
	 */
	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();

	public TreeTablePanel(@Nullable String title, List<ColumnInfo<?, ?>> columns) {
		super(false, true);
		this.columns = ImmutableList.copyOf(columns);
		// The model gets the same order, so model column i always corresponds to columns.get(i).
		model = new ListTreeTableModelOnColumns(root, this.columns.toArray(new ColumnInfo<?, ?>[0]));
		treeTable = createTreeTableView(title, model);

		setContent(new JBScrollPane(treeTable));
	}

	protected List<ColumnInfo<?, ?>> getColumns() {
		return columns;
	}

	protected List<ColumnInfo<?, ?>> getVisibleColumns() {
		return getColumns();
	}

	protected static boolean isTreeColumn(ColumnInfo<?, ?> columnInfo) {
		return TreeTableModel.class.isAssignableFrom(columnInfo.getColumnClass());
	}

	private static TreeTableView createTreeTableView(@Nullable String title, ListTreeTableModelOnColumns model) {
		TreeTableView treeTable = new TreeTableView(model);
		treeTable.setName(title);
		treeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		SmartExpander.installOn(treeTable.getTree());
		// Registering the table with the tooltip manager lets cell tooltips appear.
		ToolTipManager.sharedInstance().registerComponent(treeTable);
		return treeTable;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// Visibility is applied whenever the panel becomes displayable, once the table columns
		// exist.
		updateVisibleColumns();
	}

	/**
	 * Hides columns that are not visible by setting their width to zero and restores the size of visible ones.
	 */
	protected void updateVisibleColumns() {
		List<ColumnInfo<?, ?>> visibleColumns = getVisibleColumns();

		Enumeration<TableColumn> tableColumns = treeTable.getColumnModel().getColumns();
		while (tableColumns.hasMoreElements()) {
			TableColumn tableColumn = tableColumns.nextElement();

			// getModelIndex is used rather than the view position, so the lookup stays right after
			// the user drags columns into a new order.
			ColumnInfo<?, ?> columnInfo = model.getColumnInfos()[tableColumn.getModelIndex()];
			boolean columnIsVisible = visibleColumns.contains(columnInfo);

			// A max width of 0 marks a hidden column. Only columns whose state changes are
			// touched, so a visible column the user resized keeps its width.
			if (tableColumn.getMaxWidth() == 0 && columnIsVisible) {
				resetSize(tableColumn, treeTable, columnInfo);
			} else if (tableColumn.getMaxWidth() > 0 && !columnIsVisible) {
				// Setting both limits to zero collapses the column so it takes no space.
				tableColumn.setMinWidth(0);
				tableColumn.setMaxWidth(0);
			}
		}
	}

	/**
	 * Restores the width of a column from its {@link ColumnInfo}.
	 */
	private static void resetSize(TableColumn tableColumn, JTable table, ColumnInfo<?, ?> info) {
		// A positive fixed width from the ColumnInfo pins the column to exactly that width,
		// because min and max are set equal.
		if (info.getWidth(table) > 0) {
			int width = info.getWidth(table);
			tableColumn.setMaxWidth(width);
			tableColumn.setMinWidth(width);
		} else {
			String preferredValue = info.getPreferredStringValue();
			// The max width is unbounded again, so the hidden column shows. With neither a fixed
			// width nor a sample string, the other width limits are left unchanged.
			tableColumn.setMaxWidth(Integer.MAX_VALUE);
			if (preferredValue != null) {
				// The width is estimated from a sample string: 40 px of text plus 10 px additional
				// gives a preferred width of 50, with min 15.
				int width =
						table.getFontMetrics(table.getFont()).stringWidth(preferredValue) +
								info.getAdditionalWidth();
				tableColumn.setPreferredWidth(width);
				tableColumn.setMinWidth(15);
			}
		}
	}

	public DefaultMutableTreeNode getRootNode() {
		return root;
	}

	public void reload() {
		// The selection is saved before sorting and reloading, so it can be added back afterwards.
		List<?> selection = getTreeTable().getSelection();
		// Sorting uses only the first column's settings, and TreeUtil.sort applies it to the whole
		// tree through the model.
		ColumnInfo<?, ?> treeColumn = model.getColumnInfos()[0];
		if (treeColumn.isSortable()) {
			TreeUtil.sort(model, treeColumn.getComparator());
		}
		model.reload(root);
		// The saved node objects are selected again one by one. An empty selection adds nothing.
		selection.forEach(getTreeTable()::addSelection);
	}

	public void setPaintBusy(boolean paintBusy) {
		treeTable.setPaintBusy(paintBusy);
	}

	public TreeTableView getTreeTable() {
		return treeTable;
	}

	@Override
	public @Nullable Object getData(@NonNull String dataId) {
		if (PlatformDataKeys.SELECTED_ITEM.is(dataId)) {
			List<DefaultMutableTreeNode> selection = treeTable.getSelection();
			// With zero or several selected nodes, SELECTED_ITEM is not answered here and falls
			// through to the checks below.
			if (selection.size() == 1) {
				return Iterables.getOnlyElement(selection).getUserObject();
			}
		}
		if (PlatformDataKeys.SELECTED_ITEMS.is(dataId)) {
			List<DefaultMutableTreeNode> selection = treeTable.getSelection();
			// The result is an Object array of user objects. An empty selection gives an empty
			// array, not null.
			return selection.stream().map(DefaultMutableTreeNode::getUserObject).toArray();
		}
		// Any other data id is answered by SimpleToolWindowPanel.
		return super.getData(dataId);
	}
}

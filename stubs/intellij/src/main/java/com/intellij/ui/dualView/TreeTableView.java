/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.dualView.TreeTableView, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.dualView;

import com.intellij.ui.treeStructure.treetable.ListTreeTableModelOnColumns;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.util.ui.ColumnInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/** A tree table over a {@link ListTreeTableModelOnColumns}, rendering cells by the columns' renderers. */
public class TreeTableView extends TreeTable {

	private static final long serialVersionUID = 1L;

	private final ListTreeTableModelOnColumns columnsModel;

	/** Creates the view. */
	public TreeTableView(@NotNull ListTreeTableModelOnColumns treeTableModel) {
		super(treeTableModel);
		this.columnsModel = treeTableModel;
	}

	@SuppressWarnings("unchecked")
	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		ColumnInfo<Object, ?> columnInfo = columnsModel.getColumnInfos()[convertColumnIndexToModel(column)];
		TableCellRenderer renderer = columnInfo.getRenderer(getNodeAt(row));
		return renderer != null ? renderer : super.getCellRenderer(row, column);
	}

	/** The nodes of the selected rows. */
	public @NotNull List<DefaultMutableTreeNode> getSelection() {
		List<DefaultMutableTreeNode> selection = new ArrayList<>();
		for (int row : getSelectedRows()) {
			if (getNodeAt(row) instanceof DefaultMutableTreeNode node) {
				selection.add(node);
			}
		}
		return selection;
	}

	/** Adds the row of the node to the selection, if the node is shown. */
	public void addSelection(Object node) {
		if (node instanceof DefaultMutableTreeNode treeNode) {
			TreeNode[] path = treeNode.getPath();
			int row = getTree().getRowForPath(new TreePath(path));
			if (row >= 0) {
				addRowSelectionInterval(row, row);
			}
		}
	}
}

package com.melnevo.ide.intellij.findings.window;

import com.intellij.util.ui.ColumnInfo;
import com.melnevo.ide.commons.findings.Finding;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Base implementation that extracts the {@link Finding} from the tree row objects. */
public abstract class FindingExtractingColumnInfoBase extends ColumnInfo<DefaultMutableTreeNode, Finding> {

	public FindingExtractingColumnInfoBase(String name) {
		super(name);
	}

	@Override
	public @Nullable Finding valueOf(DefaultMutableTreeNode treeNode) {
		// Rows whose user object is not a Finding, including a null user object, yield null, so
		// subclasses and renderers must accept a null value.
		Object object = treeNode.getUserObject();
		return object instanceof Finding ? (Finding) object : null;
	}

	/** A cell renderer that renders a centered string. */
	public static abstract class CenteredStringTableCellRenderer extends DefaultTableCellRenderer {

		/** ID used for serialization. */
		private static final long serialVersionUID = 1L;

		/** {@inheritDoc} */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			// The value is converted before delegating so the label shows the text. The cast holds
			// because DefaultTableCellRenderer is itself a JLabel.
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, asString(value), isSelected, hasFocus,
					row, column);
			// Set on every call because the same renderer component is reused for all cells.
			label.setHorizontalAlignment(SwingConstants.CENTER);
			return label;
		}

		/** Converts the given value to a string. */
		public abstract String asString(Object value);
	}

}

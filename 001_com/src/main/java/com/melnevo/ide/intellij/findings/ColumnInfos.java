/*
 * Supplies the columns of the findings tree table. Each column pulls a Finding out of a tree node
 * through a function its creator passes in, and shows one property of that finding, centered.
 * ValueExtractingColumnInfo holds that function, and the finding columns reuse it both in their
 * renderers and, for lines, in the sort comparator. A node whose function yields null renders as
 * blank text and sorts as equal to any other node.
 */
package com.melnevo.ide.intellij.findings;

import com.intellij.util.ui.ColumnInfo;
import com.melnevo.ide.commons.findings.Finding;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains {@link ColumnInfo} implementations used by the code findings tree.
 */
public class ColumnInfos {

	private static class ValueExtractingColumnInfo<I, A> extends ColumnInfo<I, A> {

		private final Function<I, A> valueExtractor;

		public ValueExtractingColumnInfo(String name, Function<I, A> valueExtractor) {
			super(name);
			this.valueExtractor = valueExtractor;
		}

		@Nullable
		@Override
		public A valueOf(I item) {
			// May return null, which each subclass renderer and the lines comparator check for.
			return valueExtractor.apply(item);
		}
	}

	public static class FindingCategoryColumnInfo extends ValueExtractingColumnInfo<DefaultMutableTreeNode, Finding> {

		public FindingCategoryColumnInfo(
				Function<DefaultMutableTreeNode, Finding> valueExtractor) {
			super("Category", valueExtractor);
		}

		@Override
		public @NotNull String getPreferredStringValue() {
			// Sample text the column uses to size its preferred width, not a value that is shown.
			return "Example Name";
		}

		@NotNull
		@Override
		public TableCellRenderer getRenderer(DefaultMutableTreeNode treeNode) {
			// The renderer ignores the value the table passes in and reads the finding from the
			// node given here, so each node gets its own renderer instance.
			return new CenteredStringTableCellRenderer() {
				@Override
				public String asString(Object value) {
					Finding finding = valueOf(treeNode);
					if (finding == null) {
						return null;
					}
					return finding.getCategory();
				}
			};
		}
	}

	public static class FindingGroupColumnInfo extends ValueExtractingColumnInfo<DefaultMutableTreeNode, Finding> {

		public FindingGroupColumnInfo(
				Function<DefaultMutableTreeNode, Finding> valueExtractor) {
			super("Group", valueExtractor);
		}

		@Override
		public @NotNull String getPreferredStringValue() {
			return "Example Name";
		}

		@NotNull
		@Override
		public TableCellRenderer getRenderer(DefaultMutableTreeNode treeNode) {
			return new CenteredStringTableCellRenderer() {
				@Override
				public String asString(Object value) {
					Finding finding = valueOf(treeNode);
					if (finding == null) {
						return null;
					}
					return finding.getGroup();
				}
			};
		}
	}

	public static class FindingLinesColumnInfo extends ValueExtractingColumnInfo<DefaultMutableTreeNode, Finding> {

		public FindingLinesColumnInfo(
				Function<DefaultMutableTreeNode, Finding> valueExtractor) {
			super("Lines", valueExtractor);
		}

		@Override
		public @Nullable String getPreferredStringValue() {
			return "XXX–XXX";
		}

		@NotNull
		@Override
		public TableCellRenderer getRenderer(DefaultMutableTreeNode treeNode) {
			return new CenteredStringTableCellRenderer() {
				@Override
				public String asString(Object value) {
					Finding finding = valueOf(treeNode);
					if (finding == null) {
						return null;
					}
					int firstLine = finding.getFirstLine();
					int lastLine = finding.getLastLine();
					// A single-line finding such as 12 to 12 shows "12", while 12 to 15 shows
					// "12–15"; MessageFormat formats the ints with the locale's number format, so
					// large numbers may carry grouping separators.
					if (firstLine == lastLine) {
						return MessageFormat.format("{0}", firstLine);
					} else {
						return MessageFormat.format("{0}–{1}", firstLine, lastLine);
					}
				}
			};
		}

		@Nullable
		@Override
		public Comparator<DefaultMutableTreeNode> getComparator() {
			return (treeNode1, treeNode2) -> {
				Finding finding1 = valueOf(treeNode1);
				Finding finding2 = valueOf(treeNode2);
				// A node without a finding compares equal to every other node, so its position
				// depends on how stable the sort is.
				if (finding1 == null || finding2 == null) {
					return 0;
				}

				// Orders by first line, then by last line: ranges 5–9, 5–12 and 7–7 sort in that
				// order.
				Comparator<Finding> lineComparator = Comparator.<Finding>comparingInt(Finding::getFirstLine)
						.thenComparingInt(Finding::getLastLine);
				return lineComparator.compare(finding1, finding2);
			};
		}
	}

	/**
	 * Table cell renderer that renders everything centered horizontally.
	 */
	public abstract static class CenteredStringTableCellRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// DefaultTableCellRenderer is itself a JLabel and returns itself here, which makes the
			// cast hold; passing asString(value) sets the label text to the subclass's string.
			JLabel component =
					(JLabel) super.getTableCellRendererComponent(table, asString(value), isSelected, hasFocus, row,
							column);
			component.setHorizontalAlignment(JLabel.CENTER);
			return component;
		}

		public abstract String asString(Object value);
	}
}

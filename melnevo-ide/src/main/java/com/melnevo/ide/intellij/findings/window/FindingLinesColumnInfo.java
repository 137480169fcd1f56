/*
 * Shows a finding's highlighted line ranges in one table column. The column value is the whole
 * IdeFinding. The nested renderer writes every range from the sorted set in iteration order,
 * separated by grayed commas. The range equal to the finding's jump range is drawn in regular text
 * and all others are grayed.
 */
package com.melnevo.ide.intellij.findings.window;

import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.UnmodifiableIterator;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.io.Serial;

import javax.swing.JTable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

class FindingLinesColumnInfo extends FindingColumnInfoBase<IdeFinding> {

    private static final FindingLinesColumnInfo INSTANCE = new FindingLinesColumnInfo();

    private FindingLinesColumnInfo() {
        super(MessageBundles.getMessage(FindingLinesColumnInfo.class, "FindingLinesColumnInfo.columnName"),
                new LineRangesTableCellRenderer());
    }

    public static FindingLinesColumnInfo getInstance() {
        return INSTANCE;
    }

    @Override
    public String getPreferredStringValue() {
        // Width sample matching the widest common output of asString: two three-digit lines joined
        // by an en dash.
        return "XXX–XXX";
    }

    @Override
    protected IdeFinding valueOf(IdeFinding finding) {
        // Returns the finding itself because the renderer needs both the highlighted ranges and
        // the jump range, which no single string could carry.
        return finding;
    }

    private static class LineRangesTableCellRenderer extends ColoredTableCellRenderer {

        @Serial
        private static final long serialVersionUID = 1L;

        @Override
        protected void customizeCellRenderer(@NonNull JTable table, @Nullable Object value, boolean selected,
                boolean hasFocus, int row, int column) {
            // Folder and file rows arrive as null from the base class and render as an empty cell.
            if (!(value instanceof IdeFinding)) {
                return;
            }

            IdeFinding finding = (IdeFinding) value;
            ImmutableSortedSet<IdeLineRange> highlightedLineRanges = finding.getHighlightedLineRanges();
            IdeLineRange jumpLineRange = finding.getJumpLineRange();

            // An explicit iterator is used instead of for-each so hasNext can be checked after
            // next to detect the final range.
            for (UnmodifiableIterator<IdeLineRange> it = highlightedLineRanges.iterator(); it.hasNext(); ) {
                IdeLineRange lineRange = it.next();
                // Ranges 3 and 10–12 with jump range 10–12 render as grayed "3", a grayed ", ",
                // then regular "10–12", with no trailing separator.
                appendLineRange(lineRange, lineRange.equals(jumpLineRange), !it.hasNext());
            }
        }

        private void appendLineRange(IdeLineRange lineRange, boolean isJumpLineRange, boolean isLast) {
            if (isJumpLineRange) {
                append(asString(lineRange), SimpleTextAttributes.REGULAR_ATTRIBUTES);
            } else {
                append(asString(lineRange), SimpleTextAttributes.GRAYED_ATTRIBUTES);
            }
            if (!isLast) {
                append(", ", SimpleTextAttributes.GRAYED_ATTRIBUTES);
            }
        }

        private static String asString(IdeLineRange lineRange) {
            // Checked first, so an unspecified range shows "Entire File" and its line numbers are
            // never printed.
            if (lineRange.isUnspecified()) {
                return "Entire File";
            } else if (lineRange.isSingleLine()) {
                return String.valueOf(lineRange.getFirstLine());
            }
            // A multi-line range prints its first and last line joined by an en dash, e.g. 7–15.
            return lineRange.getFirstLine() + "–" + lineRange.getLastLine();
        }
    }
}

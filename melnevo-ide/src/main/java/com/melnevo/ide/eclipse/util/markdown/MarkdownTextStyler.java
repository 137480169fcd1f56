/*
 * Renders Markdown into a StyledText as plain text plus style ranges. style parses the source with
 * commonmark and lets StyleCollector walk the tree, building the text and the ranges in one pass.
 * It then strips the text and clips the ranges to what remains. Nested markup combines: an inner
 * range gains the enclosing bold, italic or underline, and inner ranges in the plain foreground
 * take the outer colour.
 */
package com.melnevo.ide.eclipse.util.markdown;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;

/**
 * Shows Markdown in a {@link StyledText}: the text without markup, with strong emphasis in bold, emphasis in italics,
 * and code and links in the highlight colour (links underlined).
 */
public class MarkdownTextStyler {

	private final String markdown;

	private final Color foreground;

	private final Color highlight;

	/** Constructor. */
	public MarkdownTextStyler(String markdown, Color foreground, Color highlight) {
		this.markdown = Objects.requireNonNull(markdown);
		this.foreground = Objects.requireNonNull(foreground);
		this.highlight = Objects.requireNonNull(highlight);
	}

	/** Sets the text and styles of the widget. */
	public void style(StyledText widget) {
		StyleCollector collector = new StyleCollector();
		Parser.builder().build().parse(markdown).accept(collector);
		// strip removes, among other whitespace, the newline that follows the last paragraph.
		widget.setText(collector.text.toString().strip());
		int length = widget.getCharCount();
		for (StyleRange range : collector.ranges) {
			// Ranges past the end of the stripped text are dropped and those crossing it are
			// shortened. For example, a range starting at 10 with length 5 in text of length 12 is
			// cut to length 2.
			if (range.start < length) {
				range.length = Math.min(range.length, length - range.start);
				widget.setStyleRange(range);
			}
		}
	}

	/** Collects the plain text and the style ranges. */
	private final class StyleCollector extends AbstractVisitor {

		private final StringBuilder text = new StringBuilder();

		private final List<StyleRange> ranges = new ArrayList<>();

		@Override
		public void visit(Text node) {
			text.append(node.getLiteral());
		}

		@Override
		public void visit(Code node) {
			// Code spans have no children, so their literal is appended directly and highlighted.
			int start = text.length();
			text.append(node.getLiteral());
			addRange(start, highlight, SWT.NORMAL, false);
		}

		@Override
		public void visit(StrongEmphasis node) {
			styleChildren(node, foreground, SWT.BOLD, false);
		}

		@Override
		public void visit(Emphasis node) {
			styleChildren(node, foreground, SWT.ITALIC, false);
		}

		@Override
		public void visit(Link node) {
			styleChildren(node, highlight, SWT.NORMAL, true);
		}

		@Override
		public void visit(SoftLineBreak node) {
			// A soft break inside a paragraph reads as a space.
			text.append(' ');
		}

		@Override
		public void visit(HardLineBreak node) {
			text.append('\n');
		}

		@Override
		public void visit(Paragraph node) {
			visitChildren(node);
			// Each paragraph ends with a single newline, and no blank line separates paragraphs.
			text.append('\n');
		}

		private void styleChildren(Node node, Color color, int fontStyle, boolean underline) {
			// The start offset and the range count are taken before visiting the children, so the
			// outer range covers exactly their text.
			int start = text.length();
			int first = ranges.size();
			visitChildren(node);
			// Merges this node's style into the ranges its children made: font style and underline
			// are OR-ed, and only ranges in the plain foreground take the new colour, so code
			// inside bold keeps its highlight.
			for (StyleRange inner : ranges.subList(first, ranges.size())) {
				inner.fontStyle |= fontStyle;
				inner.underline |= underline;
				if (inner.foreground == foreground) {
					inner.foreground = color;
				}
			}
			addRange(start, color, fontStyle, underline);
			// Moves the outer range in front of its inner ranges, so when they are applied in list
			// order the inner, more specific ranges overwrite it. In "**a `b` c**" the bold range
			// covers 0 to 5, then the bold highlighted range covers 2 to 3.
			ranges.add(first, ranges.remove(ranges.size() - 1));
		}

		private void addRange(int start, Color color, int fontStyle, boolean underline) {
			// The range runs from start to the current end of the text, so a node with no text
			// yields length 0.
			StyleRange range = new StyleRange(start, text.length() - start, color, null, fontStyle);
			range.underline = underline;
			ranges.add(range);
		}
	}
}

/*
 * Renders a Markdown string into a ColoredTextContainer by walking the CommonMark tree. Plain text
 * and inline code are appended with the attributes currently in effect, while strong emphasis and
 * emphasis switch to a derived bold or italic style while their children are visited. Other node
 * types use AbstractVisitor's default, which visits their children, so their text still appears in
 * the surrounding style.
 */
package com.melnevo.ide.intellij.util.markdown;

import com.google.common.annotations.VisibleForTesting;
import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleTextAttributes;
import com.melnevo.ide.commons.util.markdown.MarkdownUtils;
import com.melnevo.ide.intellij.Colors;

import java.util.Objects;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;

/**
 * This class converts a subset of Markdown to text in a {@link ColoredTextContainer}. Right now, this subset includes
 * bold and italic text (resp. **...** and *...*), and code (`...`).
 */
public class MarkdownColoredTextContainerRenderer {

	private final String markdown;

	public MarkdownColoredTextContainerRenderer(String markdown) {
		// Null is rejected at construction rather than on the first render.
		this.markdown = Objects.requireNonNull(markdown);
	}

	public void render(ColoredTextContainer styledText) {
		MarkdownUtils.visitMarkdown(markdown, new AbstractVisitor() {

			// Belongs to a visitor created per render call, so separate renders never share style
			// state.
			private SimpleTextAttributes currentAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES;

			@Override
			public void visit(Text text) {
				styledText.append(text.getLiteral(), currentAttributes);
				// "super.visit(text)" is not needed in the "leaf methods"
			}

			@Override
			public void visit(Code code) {
				// Inline code keeps the surrounding bold or italic flags and changes only the
				// colour.
				styledText.append(code.getLiteral(), makeCode(currentAttributes));
				// "super.visit(code)" is not needed in the "leaf methods"
			}

			@Override
			public void visit(StrongEmphasis strongEmphasis) {
				// super.visit walks the children, so nested text is appended while the bold
				// attributes are active.
				withStyle(makeBold(currentAttributes), () -> super.visit(strongEmphasis));
			}

			@Override
			public void visit(Emphasis emphasis) {
				withStyle(makeItalic(currentAttributes), () -> super.visit(emphasis));
			}

			private void withStyle(SimpleTextAttributes attributes, Runnable body) {
				SimpleTextAttributes saved = currentAttributes;
				currentAttributes = attributes;
				body.run();
				// Restoring the saved attributes makes nesting work: in **a *b* c**, after *b* the
				// style returns to bold only, so "c" is not italic.
				currentAttributes = saved;
			}
		});
	}

	@VisibleForTesting
	public static SimpleTextAttributes makeBold(SimpleTextAttributes base) {
		// OR-ing the flag keeps existing ones, e.g. italic attributes become bold italic, and all
		// colours are preserved.
		return base.derive(base.getStyle() | SimpleTextAttributes.STYLE_BOLD, base.getFgColor(), base.getBgColor(), base.getWaveColor());
	}

	@VisibleForTesting
	public static SimpleTextAttributes makeItalic(SimpleTextAttributes base) {
		return base.derive(base.getStyle() | SimpleTextAttributes.STYLE_ITALIC, base.getFgColor(), base.getBgColor(), base.getWaveColor());
	}

	@VisibleForTesting
	public static SimpleTextAttributes makeCode(SimpleTextAttributes base) {
		// Style flags are kept; only the foreground becomes the code colour.
		return base.derive(base.getStyle(), Colors.Markdown.CODE, base.getBgColor(), base.getWaveColor());
	}
}

package com.melnevo.ide.commons.util.markdown;

import org.commonmark.node.Node;
import org.commonmark.node.Visitor;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.commonmark.renderer.text.TextContentRenderer;

/** Renders the Markdown of finding messages and check descriptions. */
public final class MarkdownUtils {

	private static final Parser PARSER = Parser.builder().build();

	private MarkdownUtils() {
		// utility class
	}

	/** Parses the Markdown and lets the visitor walk its nodes. */
	public static void visitMarkdown(String markdown, Visitor visitor) {
		PARSER.parse(markdown).accept(visitor);
	}

	/** Renders the Markdown as plain text, without markup. */
	public static String renderToPlainText(String markdown) {
		Node document = PARSER.parse(markdown);
		return TextContentRenderer.builder().build().render(document).strip();
	}

	/** Renders the Markdown as HTML; raw HTML in the input is escaped. */
	public static String renderToHtml(String markdown) {
		return HtmlRenderer.builder().escapeHtml(true).build().render(PARSER.parse(markdown));
	}

	/** Renders at most the first {@code characterLimit} characters of the Markdown as HTML, marking a cut with "…". */
	public static String renderToHtml(String markdown, int characterLimit) {
		if (markdown.length() > characterLimit) {
			markdown = markdown.substring(0, characterLimit) + "…";
		}
		return renderToHtml(markdown);
	}
}

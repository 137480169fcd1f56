package com.melnevo.ide.commons.util.markdown;

import java.util.Objects;

/** Renders a Markdown text (e.g. a finding message) as plain text, without markup. */
public class MarkdownPlainTextRenderer {

	private final String markdown;

	/** Creates a renderer for the given Markdown. */
	public MarkdownPlainTextRenderer(String markdown) {
		this.markdown = Objects.requireNonNull(markdown);
	}

	/** Appends the plain text of the Markdown to the given builder. */
	public void render(StringBuilder plainText) {
		plainText.append(MarkdownUtils.renderToPlainText(markdown));
	}
}

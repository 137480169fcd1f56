/*
 * Shows markdown text in a tool-window panel. The constructor renders the text to HTML with
 * MarkdownUtils and places it in an HTML viewer inside a scroll pane. Links in the rendered text
 * are handed to the browser listener.
 */
package com.melnevo.ide.intellij.util.ui;

import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.ui.BrowserHyperlinkListener;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.SwingHelper;
import com.melnevo.ide.commons.util.markdown.MarkdownUtils;

import java.io.Serial;

import javax.swing.JComponent;
import javax.swing.JEditorPane;

/**
 * Scrollable panel that renders markdown text.
 */
public class ScrollableMarkdownTextPanel extends SimpleToolWindowPanel {

	@Serial
	private static final long serialVersionUID = 1L;

	public ScrollableMarkdownTextPanel(String markdownText) {
		super(false, true);
		setContent(createContent(markdownText));
	}

	/**
	 * Creates a UI that is scrollable and renders the given text as HTML
	 */
	private static JComponent createContent(String markdownText) {
		JEditorPane findingDescriptionPane = SwingHelper.createHtmlViewer(false, null, null, null);
		// Without this listener, clicks on links in the rendered HTML would do nothing.
		findingDescriptionPane.addHyperlinkListener(BrowserHyperlinkListener.INSTANCE);
		findingDescriptionPane.setText(MarkdownUtils.renderToHtml(markdownText));
		// The empty 10-unit border keeps the text off the edges of the scroll pane.
		findingDescriptionPane.setBorder(JBUI.Borders.empty(10));

		return new JBScrollPane(findingDescriptionPane);
	}

}

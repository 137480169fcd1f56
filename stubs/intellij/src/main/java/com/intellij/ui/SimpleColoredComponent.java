/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.SimpleColoredComponent, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

/**
 * A component showing styled text fragments after an icon. The stand-in renders the fragments as
 * HTML in a {@link JLabel}.
 */
public class SimpleColoredComponent extends JLabel implements ColoredTextContainer {

	private static final long serialVersionUID = 1L;

	private final List<Map.Entry<String, SimpleTextAttributes>> fragments = new ArrayList<>();

	/** Adds a regular fragment. */
	public final @NotNull SimpleColoredComponent append(@NotNull String fragment) {
		append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
		return this;
	}

	@Override
	public void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes) {
		fragments.add(Map.entry(fragment, attributes));
		updateText();
	}

	/** Removes fragments and icon. */
	public void clear() {
		fragments.clear();
		setIcon(null);
		updateText();
	}

	/** The plain text of all fragments. */
	public String getCharSequence() {
		StringBuilder text = new StringBuilder();
		fragments.forEach(f -> text.append(f.getKey()));
		return text.toString();
	}

	private void updateText() {
		StringBuilder html = new StringBuilder("<html><nobr>");
		for (Map.Entry<String, SimpleTextAttributes> fragment : fragments) {
			SimpleTextAttributes attributes = fragment.getValue();
			StringBuilder style = new StringBuilder();
			appendColor(style, "color", attributes.getFgColor());
			appendColor(style, "background-color", attributes.getBgColor());
			String text = escape(fragment.getKey());
			if ((attributes.getStyle() & SimpleTextAttributes.STYLE_BOLD) != 0) {
				text = "<b>" + text + "</b>";
			}
			if ((attributes.getStyle() & SimpleTextAttributes.STYLE_ITALIC) != 0) {
				text = "<i>" + text + "</i>";
			}
			html.append("<span style='").append(style).append("'>").append(text).append("</span>");
		}
		setText(html.append("</nobr></html>").toString());
	}

	private static void appendColor(StringBuilder style, String property, Color color) {
		if (color != null) {
			style.append(property).append(String.format(":#%06x;", color.getRGB() & 0xFFFFFF));
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("  ", "&nbsp; ");
	}
}

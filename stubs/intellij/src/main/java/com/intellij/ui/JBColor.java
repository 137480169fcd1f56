/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.JBColor, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import java.awt.Color;

/** A colour with a light and a dark variant; the stand-in always uses the light one. */
public class JBColor extends Color {

	private static final long serialVersionUID = 1L;

	/** Red. */
	public static final JBColor RED = new JBColor(Color.RED, new Color(0xFF6B68));
	/** Green. */
	public static final JBColor GREEN = new JBColor(new Color(0x00A000), new Color(0x62B543));
	/** Orange. */
	public static final JBColor ORANGE = new JBColor(new Color(0xE07800), new Color(0xF0A732));
	/** Gray. */
	public static final JBColor GRAY = new JBColor(Color.GRAY, Color.GRAY);

	private final Color dark;

	/** Creates a colour with light and dark variants. */
	public JBColor(Color regular, Color dark) {
		super(regular.getRGB(), regular.getAlpha() != 255);
		this.dark = dark;
	}

	/** The dark variant. */
	public Color getDarkVariant() {
		return dark;
	}
}

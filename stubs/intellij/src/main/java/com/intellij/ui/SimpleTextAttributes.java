/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.SimpleTextAttributes, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import java.awt.Color;

import org.jetbrains.annotations.Nullable;

/** Style and colours of a text fragment. */
public final class SimpleTextAttributes {

	/** Plain. */
	public static final int STYLE_PLAIN = 0;
	/** Bold. */
	public static final int STYLE_BOLD = 1;
	/** Italic. */
	public static final int STYLE_ITALIC = 2;

	/** Regular text. */
	public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
	/** Greyed text. */
	public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);
	/** Grey text. */
	public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);

	private final int style;
	private final @Nullable Color fgColor;
	private final @Nullable Color bgColor;
	private final @Nullable Color waveColor;

	/** Creates attributes. */
	public SimpleTextAttributes(int style, @Nullable Color fgColor) {
		this(style, fgColor, null, null);
	}

	private SimpleTextAttributes(int style, @Nullable Color fgColor, @Nullable Color bgColor, @Nullable Color waveColor) {
		this.style = style;
		this.fgColor = fgColor;
		this.bgColor = bgColor;
		this.waveColor = waveColor;
	}

	/** Attributes with other values. */
	public SimpleTextAttributes derive(int style, @Nullable Color fg, @Nullable Color bg, @Nullable Color wave) {
		return new SimpleTextAttributes(style, fg, bg, wave);
	}

	/** The style flags. */
	public int getStyle() {
		return style;
	}

	/** Foreground. */
	public @Nullable Color getFgColor() {
		return fgColor;
	}

	/** Background. */
	public @Nullable Color getBgColor() {
		return bgColor;
	}

	/** Wave underline colour. */
	public @Nullable Color getWaveColor() {
		return waveColor;
	}
}

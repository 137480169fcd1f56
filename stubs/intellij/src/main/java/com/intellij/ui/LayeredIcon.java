/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.LayeredIcon, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/** Icons painted on top of each other, the first at the bottom. */
public class LayeredIcon implements Icon {

	private final Icon[] layers;

	/** Creates a layered icon. */
	public LayeredIcon(@NotNull Icon... icons) {
		this.layers = Arrays.stream(icons).filter(Objects::nonNull).toArray(Icon[]::new);
	}

	/** Two icons on top of each other. */
	public static @NotNull Icon create(@NotNull Icon backgroundIcon, @NotNull Icon foregroundIcon) {
		return new LayeredIcon(backgroundIcon, foregroundIcon);
	}

	/** The icons on top of each other. */
	public static @NotNull Icon layeredIcon(Icon @NotNull [] icons) {
		return new LayeredIcon(icons);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		for (Icon layer : layers) {
			layer.paintIcon(c, g, x, y);
		}
	}

	@Override
	public int getIconWidth() {
		return Arrays.stream(layers).mapToInt(Icon::getIconWidth).max().orElse(0);
	}

	@Override
	public int getIconHeight() {
		return Arrays.stream(layers).mapToInt(Icon::getIconHeight).max().orElse(0);
	}
}

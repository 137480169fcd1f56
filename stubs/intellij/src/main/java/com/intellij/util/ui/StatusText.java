/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.ui.StatusText, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Objects;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/** A text painted in the middle of an empty component. */
public class StatusText {

	private final JComponent owner;
	private String text = "";

	/** Creates the text of a component. */
	public StatusText(@NotNull JComponent owner) {
		this.owner = Objects.requireNonNull(owner);
	}

	/** Sets the text. */
	public @NotNull StatusText setText(@NotNull String text) {
		this.text = Objects.requireNonNull(text);
		owner.repaint();
		return this;
	}

	/** The text. */
	public @NotNull String getText() {
		return text;
	}

	/** Paints the text centred near the top of the owner. */
	public void paint(@NotNull Graphics g) {
		if (text.isEmpty()) {
			return;
		}
		FontMetrics metrics = g.getFontMetrics();
		Color old = g.getColor();
		g.setColor(Color.GRAY);
		g.drawString(text, Math.max(0, (owner.getWidth() - metrics.stringWidth(text)) / 2), metrics.getHeight() * 2);
		g.setColor(old);
	}
}

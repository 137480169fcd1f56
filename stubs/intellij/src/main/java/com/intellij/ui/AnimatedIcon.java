/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.AnimatedIcon, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Arrays;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/** Shows its frames one after the other, each for the delay; the frame is chosen by the clock when painted. */
public class AnimatedIcon implements Icon {

	private final int delay;
	private final Icon[] frames;

	/** Creates an animation of the frames. */
	public AnimatedIcon(int delay, @NotNull Icon... frames) {
		if (frames.length == 0 || delay <= 0) {
			throw new IllegalArgumentException("An animation needs frames and a positive delay");
		}
		this.delay = delay;
		this.frames = frames.clone();
	}

	private Icon currentFrame() {
		return frames[(int) ((System.currentTimeMillis() / delay) % frames.length)];
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		currentFrame().paintIcon(c, g, x, y);
	}

	@Override
	public int getIconWidth() {
		return Arrays.stream(frames).mapToInt(Icon::getIconWidth).max().orElse(0);
	}

	@Override
	public int getIconHeight() {
		return Arrays.stream(frames).mapToInt(Icon::getIconHeight).max().orElse(0);
	}

	/** The default busy spinner. */
	public static class Default extends AnimatedIcon {

		/** The spinner. */
		public static final AnimatedIcon INSTANCE = new Default();

		/** Creates the spinner: a dot going round in eight steps. */
		public Default() {
			super(125, spinnerFrames());
		}

		private static Icon[] spinnerFrames() {
			Icon[] frames = new Icon[8];
			for (int i = 0; i < frames.length; i++) {
				double angle = Math.PI * 2 * i / frames.length;
				int dx = (int) Math.round(5 * Math.cos(angle));
				int dy = (int) Math.round(5 * Math.sin(angle));
				frames[i] = new Icon() {
					@Override
					public void paintIcon(Component c, Graphics g, int x, int y) {
						Color old = g.getColor();
						g.setColor(Color.GRAY);
						g.fillOval(x + 6 + dx, y + 6 + dy, 4, 4);
						g.setColor(old);
					}

					@Override
					public int getIconWidth() {
						return 16;
					}

					@Override
					public int getIconHeight() {
						return 16;
					}
				};
			}
			return frames;
		}
	}
}

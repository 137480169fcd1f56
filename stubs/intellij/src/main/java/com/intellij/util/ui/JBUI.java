/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.ui.JBUI, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.ui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;

/** Scaled UI values (the stand-in does not scale). */
public class JBUI {

	/** Borders. */
	public static final class Borders {

		private Borders() {
		}

		/** An empty border of the same width on all sides. */
		public static @NotNull Border empty(int offsets) {
			return BorderFactory.createEmptyBorder(offsets, offsets, offsets, offsets);
		}

		/** A line of the colour around all sides. */
		public static @NotNull Border customLine(@NotNull Color color, int thickness) {
			return BorderFactory.createLineBorder(color, thickness);
		}
	}
}

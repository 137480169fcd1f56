/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.paint.RectanglePainter2D, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.paint;

import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Paints rectangles. */
public enum RectanglePainter2D {
	/** Fills the rectangle. */
	FILL;

	/** Paints a rectangle with rounded corners of the arc (none if null). */
	public void paint(@NotNull Graphics2D g, double x, double y, double width, double height, @Nullable Double arc) {
		double a = arc == null ? 0 : arc;
		g.fill(new RoundRectangle2D.Double(x, y, width, height, a, a));
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.util.IconLoader, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.util;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jetbrains.annotations.NotNull;

/**
 * Loads icons from the class path. The stand-in paints raster images through Swing; SVG files
 * (which Swing cannot read) become an empty 16x16 icon, after checking that the resource exists.
 */
public final class IconLoader {

	private IconLoader() {
	}

	/** The icon at the absolute resource path, resolved through the class's loader. */
	public static @NotNull Icon getIcon(@NotNull String path, @NotNull Class<?> aClass) {
		String resource = path.startsWith("/") ? path.substring(1) : path;
		URL url = aClass.getClassLoader() == null ? null : aClass.getClassLoader().getResource(resource);
		if (url == null) {
			throw new IllegalArgumentException("Icon cannot be found in '" + path + "'");
		}
		if (!path.endsWith(".svg")) {
			return new ImageIcon(url);
		}
		return new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
			}

			@Override
			public int getIconWidth() {
				return 16;
			}

			@Override
			public int getIconHeight() {
				return 16;
			}

			@Override
			public String toString() {
				return path;
			}
		};
	}
}

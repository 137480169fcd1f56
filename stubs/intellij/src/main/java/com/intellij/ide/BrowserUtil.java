/*
 * Stand-in for the IntelliJ Platform class com.intellij.ide.BrowserUtil, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ide;

import com.intellij.openapi.project.Project;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Opens URLs in the browser (through {@link Desktop} when available). */
public class BrowserUtil {

	/** Opens the URI. */
	public static void browse(@NotNull URI uri) {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(uri);
				return;
			} catch (IOException e) {
				throw new IllegalStateException("Cannot open " + uri, e);
			}
		}
		System.err.println("Open in browser: " + uri);
	}

	/** Opens the URL. */
	public static void browse(@NotNull String url, @Nullable Project project) {
		browse(URI.create(url));
	}
}

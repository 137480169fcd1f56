/*
 * Stand-in for the IntelliJ Platform class com.intellij.ide.BrowserUtil, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ide;

import com.intellij.openapi.project.Project;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Opens URLs in the browser; the stand-in records and prints them. */
public class BrowserUtil {

	private static final List<URI> OPENED = new CopyOnWriteArrayList<>();

	/**
	 * Opens the URI: the stand-in records it (see {@link #getOpenedUris()}) and prints it instead of starting a
	 * browser.
	 */
	public static void browse(@NotNull URI uri) {
		OPENED.add(uri);
		System.out.println("Open in browser: " + uri);
	}

	/** Opens the URL. */
	public static void browse(@NotNull String url, @Nullable Project project) {
		browse(URI.create(url));
	}

	/** Stand-in only: the URIs opened so far, oldest first. */
	public static @NotNull List<URI> getOpenedUris() {
		return List.copyOf(OPENED);
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.content.ContentFactory, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.content;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Creates tabs. */
public class ContentFactory {

	private static final ContentFactory INSTANCE = new ContentFactory();

	/** The factory. */
	public static @NotNull ContentFactory getInstance() {
		return INSTANCE;
	}

	/** Creates a tab of the component. */
	public @NotNull Content createContent(@Nullable JComponent component, @Nullable String displayName,
			boolean isLockable) {
		return new Content(component == null ? new javax.swing.JPanel() : component, displayName);
	}
}

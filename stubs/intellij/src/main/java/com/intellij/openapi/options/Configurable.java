/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.options.Configurable, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.options;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

/** A settings page. */
public interface Configurable {

	/** The name shown. */
	String getDisplayName();

	/** The help topic, if any. */
	default @Nullable String getHelpTopic() {
		return null;
	}

	/** Creates the page's component. */
	@Nullable
	JComponent createComponent();

	/** Whether the page was changed. */
	boolean isModified();

	/** Stores the page's values. */
	void apply() throws ConfigurationException;

	/** Loads the stored values into the page. */
	default void reset() {
	}

	/** Releases the page's component. */
	default void disposeUIResources() {
	}

	/** Marks a page that needs no scroll pane. */
	interface NoScroll {
	}
}

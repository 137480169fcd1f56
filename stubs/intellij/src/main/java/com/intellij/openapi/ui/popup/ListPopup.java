/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.ui.popup.ListPopup, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.ui.popup;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;

/** A popup list of items. */
public interface ListPopup {

	/** Shows it below the component. */
	void showUnderneathOf(@NotNull Component component);
}

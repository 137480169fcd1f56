/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.wm.StatusBarWidgetFactory, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/** Creates a status bar widget per project. */
public interface StatusBarWidgetFactory {

	/** The id (equal to the one in plugin.xml). */
	@NotNull
	String getId();

	/** The name shown in the status bar menu. */
	@NotNull
	String getDisplayName();

	/** Whether available for the project. */
	default boolean isAvailable(@NotNull Project project) {
		return true;
	}

	/** Creates the widget. */
	@NotNull
	StatusBarWidget createWidget(@NotNull Project project);

	/** Disposes the widget. */
	default void disposeWidget(@NotNull StatusBarWidget widget) {
		widget.dispose();
	}

	/** Whether it can be shown on that status bar. */
	default boolean canBeEnabledOn(@NotNull StatusBar statusBar) {
		return true;
	}
}

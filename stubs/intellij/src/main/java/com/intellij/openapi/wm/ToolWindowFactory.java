/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.wm.ToolWindowFactory, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/** Fills a tool window when it is first shown. */
public interface ToolWindowFactory {

	/** Creates the tool window's content. */
	void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow);
}

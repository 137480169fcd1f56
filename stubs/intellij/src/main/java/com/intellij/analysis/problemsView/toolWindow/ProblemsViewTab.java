/*
 * Stand-in for the IntelliJ Platform class com.intellij.analysis.problemsView.toolWindow.ProblemsViewTab, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.analysis.problemsView.toolWindow;

import org.jetbrains.annotations.NotNull;

/** A tab of the Problems tool window (looked up by reflection in the plugin). */
public interface ProblemsViewTab {

	/** The tab id, such as "CurrentFile". */
	@NotNull
	String getTabId();
}

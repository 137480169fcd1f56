/*
 * Builds the project's findings tool window content on request, and implements DumbAware so the
 * platform may call it while indexing runs.
 */
package com.melnevo.ide.intellij.findings.window;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Factory that creates the "Findings" tool window.
 */
public class FindingsToolWindowFactory implements ToolWindowFactory, DumbAware {

	@Override
	public void createToolWindowContent(@NonNull Project project, @NonNull ToolWindow toolWindow) {
		// The new instance is not stored here, so all setup comes from its constructor.
		new FindingsToolWindow(project, toolWindow);
	}
}

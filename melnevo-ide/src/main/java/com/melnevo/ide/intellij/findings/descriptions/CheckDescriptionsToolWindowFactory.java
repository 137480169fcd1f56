/*
 * Creates the check descriptions tool window for a project by building a new
 * CheckDescriptionsToolWindow and calling initToolWindow, which wires all of its listeners.
 * DumbAware lets the window be created while indexing runs.
 */
package com.melnevo.ide.intellij.findings.descriptions;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Manages the Melnevo Check Descriptions tool window.
 *
 * @see CheckDescriptionsToolWindow
 */
@SuppressWarnings("ComponentNotRegistered")
public class CheckDescriptionsToolWindowFactory implements ToolWindowFactory, DumbAware {

    @Override
    public void createToolWindowContent(@NonNull Project project, @NonNull ToolWindow toolWindow) {
        new CheckDescriptionsToolWindow(project).initToolWindow(toolWindow);
    }

}

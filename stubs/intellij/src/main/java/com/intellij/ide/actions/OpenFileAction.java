/*
 * Stand-in for the IntelliJ Platform class com.intellij.ide.actions.OpenFileAction, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ide.actions;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Opens files in editors. */
public class OpenFileAction {

	/** Opens the file in the project's editor. */
	public static void openFile(@NotNull VirtualFile file, @Nullable Project project) {
		if (project != null) {
			FileEditorManager.getInstance(project).openFile(file);
		}
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.ide.FileIconProvider, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ide;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Gives icons for files. */
public interface FileIconProvider {

	/** The icon, or null to leave it to others. */
	@Nullable
	Icon getIcon(@NotNull VirtualFile file, int flags, @Nullable Project project);
}

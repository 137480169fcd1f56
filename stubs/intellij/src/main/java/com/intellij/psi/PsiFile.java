/*
 * Stand-in for the IntelliJ Platform class com.intellij.psi.PsiFile, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/** A parsed file. */
public interface PsiFile {

	/** The project. */
	@NotNull
	Project getProject();

	/** The file. */
	@NotNull
	VirtualFile getVirtualFile();

	/** Whether still valid. */
	boolean isValid();
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.psi.PsiDocumentManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Links parsed files and documents. */
public class PsiDocumentManager {

	private static final PsiDocumentManager INSTANCE = new PsiDocumentManager();

	/** The manager of a project. */
	public static @NotNull PsiDocumentManager getInstance(@NotNull Project project) {
		return INSTANCE;
	}

	/** The document of the parsed file. */
	public @Nullable Document getDocument(@NotNull PsiFile file) {
		return FileDocumentManager.getInstance().getDocument(file.getVirtualFile());
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.lang.annotation.ExternalAnnotator, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.lang.annotation;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Annotates files with information computed outside the IDE. */
public abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {

	/** Collects what doAnnotate needs, on the UI side. */
	public @Nullable InitialInfoType collectInformation(@NotNull PsiFile file) {
		return null;
	}

	/** Collects what doAnnotate needs, with the editor. */
	public @Nullable InitialInfoType collectInformation(@NotNull PsiFile file, @NotNull Editor editor,
			boolean hasErrors) {
		return collectInformation(file);
	}

	/** Computes the result in the background. */
	public @Nullable AnnotationResultType doAnnotate(InitialInfoType collectedInfo) {
		return null;
	}

	/** Adds the annotations for the result. */
	public void apply(@NotNull PsiFile file, AnnotationResultType annotationResult, @NotNull AnnotationHolder holder) {
	}
}

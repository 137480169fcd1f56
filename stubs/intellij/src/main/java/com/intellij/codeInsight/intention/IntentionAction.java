/*
 * Stand-in for the IntelliJ Platform class com.intellij.codeInsight.intention.IntentionAction, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;

/** A quick fix offered for a problem. */
public interface IntentionAction {

	/** The text shown. */
	@NotNull
	String getText();

	/** The family name. */
	@NotNull
	String getFamilyName();

	/** Whether available here. */
	boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file);

	/** Runs the fix. */
	void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException;

	/** Whether it runs in a write action. */
	boolean startInWriteAction();

	/** Whether it may run while indices are built. */
	default boolean isDumbAware() {
		return false;
	}
}

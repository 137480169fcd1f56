/*
 * Stand-in for the IntelliJ Platform class com.intellij.lang.annotation.AnnotationBuilder, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.lang.annotation;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;

/** Builds one annotation; {@link #create()} adds it to the holder. */
public interface AnnotationBuilder {

	/** Sets the range. */
	@NotNull
	AnnotationBuilder range(@NotNull TextRange range);

	/** Sets the text style. */
	@NotNull
	AnnotationBuilder textAttributes(@NotNull TextAttributesKey key);

	/** Sets how it is highlighted. */
	@NotNull
	AnnotationBuilder highlightType(@NotNull ProblemHighlightType type);

	/** Adds a quick fix. */
	@NotNull
	AnnotationBuilder withFix(@NotNull IntentionAction fix);

	/** Adds the annotation. */
	void create();
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.lang.annotation.AnnotationHolder, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.lang.annotation;

import org.jetbrains.annotations.NotNull;

/** Collects the annotations of a file. */
public interface AnnotationHolder {

	/** Starts an annotation. */
	@NotNull
	AnnotationBuilder newAnnotation(@NotNull HighlightSeverity severity, @NotNull String message);
}

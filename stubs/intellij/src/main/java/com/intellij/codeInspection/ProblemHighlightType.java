/*
 * Stand-in for the IntelliJ Platform class com.intellij.codeInspection.ProblemHighlightType, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.codeInspection;

/** How a problem is highlighted. */
public enum ProblemHighlightType {
	/** Not highlighted in the editor. */
	INFORMATION,
	/** A warning. */
	WARNING,
	/** An error. */
	ERROR
}

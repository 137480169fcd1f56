/*
 * Stand-in for the IntelliJ Platform class com.intellij.codeInsight.intention.PriorityAction, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.codeInsight.intention;

import org.jetbrains.annotations.NotNull;

/** A quick fix with a priority. */
public interface PriorityAction {

	/** The priority. */
	@NotNull
	Priority getPriority();

	/** Priorities. */
	enum Priority {
		/** Top. */
		TOP,
		/** High. */
		HIGH,
		/** Normal. */
		NORMAL,
		/** Low. */
		LOW,
		/** Bottom. */
		BOTTOM
	}
}

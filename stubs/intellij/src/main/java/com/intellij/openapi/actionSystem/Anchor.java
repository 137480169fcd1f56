/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.Anchor, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

/** Anchor of {@link Constraints}. */
public enum Anchor {
	/** First. */
	FIRST,
	/** Last. */
	LAST,
	/** Before an action. */
	BEFORE,
	/** After an action. */
	AFTER
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.ActionPlaces, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

/** Names of places actions are shown at. */
public abstract class ActionPlaces {

	/** The main menu. */
	public static final String MAIN_MENU = "MainMenu";
	/** Places without a name of their own. */
	public static final String UNKNOWN = "unknown";
}

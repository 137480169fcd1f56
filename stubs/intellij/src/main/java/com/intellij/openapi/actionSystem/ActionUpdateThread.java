/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.ActionUpdateThread, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

/** The thread an action's update runs on. */
public enum ActionUpdateThread {
	/** A background thread. */
	BGT,
	/** The event dispatch thread. */
	EDT
}

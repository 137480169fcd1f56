/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.components.RoamingType, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.components;

/** How stored state roams between machines. */
public enum RoamingType {
	/** The default. */
	DEFAULT,
	/** Never roams. */
	DISABLED
}

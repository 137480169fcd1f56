/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.application.ApplicationManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.application;

/** Gives access to the application. */
public class ApplicationManager {

	private static final Application APPLICATION = new Application();

	/** The application. */
	public static Application getApplication() {
		return APPLICATION;
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.application.ApplicationInfo, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

/** Name and version of the running IDE; the stand-in reads them from system properties. */
public class ApplicationInfo {

	private static final ApplicationInfo INSTANCE = new ApplicationInfo();

	/** The application info. */
	public static ApplicationInfo getInstance() {
		return INSTANCE;
	}

	/** The build. */
	public BuildNumber getBuild() {
		return new BuildNumber(System.getProperty("idea.product.code", "IC"),
				System.getProperty("idea.build.number", "243.0"));
	}

	/** The full product name. */
	public String getFullApplicationName() {
		return System.getProperty("idea.application.name", "IntelliJ IDEA Stand-in") + " " + getFullVersion();
	}

	/** The full version. */
	public String getFullVersion() {
		return System.getProperty("idea.version", "2024.3");
	}
}

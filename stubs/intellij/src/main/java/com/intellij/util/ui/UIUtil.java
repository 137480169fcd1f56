/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.ui.UIUtil, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.ui;

/** UI helpers. */
public class UIUtil {

	/** Component size styles. */
	public enum ComponentStyle {
		/** Large. */
		LARGE,
		/** Regular. */
		REGULAR,
		/** Small. */
		SMALL,
		/** Mini. */
		MINI
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.util.Iconable, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.util;

import javax.swing.Icon;

/** Something with an icon. */
public interface Iconable {

	/** Show the read-only state in the icon. */
	int ICON_FLAG_READ_STATUS = 0x0002;

	/** The icon for the flags. */
	Icon getIcon(int flags);
}

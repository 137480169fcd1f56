/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.PlatformDataKeys, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import com.intellij.ui.content.ContentManager;

/** Platform data keys. */
public class PlatformDataKeys extends PlatformCoreDataKeys {

	/** The content manager of a tool window. */
	public static final DataKey<ContentManager> CONTENT_MANAGER = DataKey.create("contentManager");
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.LangDataKeys, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.editor.Caret;

/** Language-related data keys. */
public class LangDataKeys extends PlatformDataKeys {

	/** The caret. */
	public static final DataKey<Caret> CARET = DataKey.create("caret");
}

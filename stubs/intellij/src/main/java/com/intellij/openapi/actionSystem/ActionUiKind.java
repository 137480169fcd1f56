/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.ActionUiKind, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

/** Which kind of UI shows an action. */
public interface ActionUiKind {

	/** No particular UI. */
	ActionUiKind NONE = new ActionUiKind() {
		@Override
		public String toString() {
			return "NONE";
		}
	};
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.ex.ActionUtil, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

/** Helpers to update and perform actions. */
public final class ActionUtil {

	private ActionUtil() {
	}

	/** Updates the action for the event; returns whether the update failed. */
	public static boolean performDumbAwareUpdate(@NotNull AnAction action, @NotNull AnActionEvent e,
			boolean beforeActionPerformed) {
		action.update(e);
		return false;
	}
}

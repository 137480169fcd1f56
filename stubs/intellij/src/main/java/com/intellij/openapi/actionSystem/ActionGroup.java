/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.ActionGroup, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.Nullable;

/** An action that holds child actions. */
public abstract class ActionGroup extends AnAction {

	/** A group without children. */
	public static final ActionGroup EMPTY_GROUP = new ActionGroup() {
		@Override
		public AnAction[] getChildren(@Nullable AnActionEvent e) {
			return new AnAction[0];
		}
	};

	private boolean popup;

	/** Creates a group without text. */
	public ActionGroup() {
	}

	/** Creates a group with text; a popup group is shown as a submenu. */
	public ActionGroup(@Nullable String shortName, boolean popup) {
		super(shortName);
		this.popup = popup;
	}

	/** The children. */
	public abstract AnAction[] getChildren(@Nullable AnActionEvent e);

	/** Whether shown as a submenu. */
	public boolean isPopup() {
		return popup;
	}

	/** Sets whether shown as a submenu. */
	public void setPopup(boolean popup) {
		this.popup = popup;
	}

	/** Groups do nothing when performed. */
	@Override
	public void actionPerformed(AnActionEvent e) {
	}
}

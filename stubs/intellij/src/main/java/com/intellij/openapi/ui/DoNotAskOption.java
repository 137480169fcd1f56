/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.ui.DoNotAskOption, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.ui;

import org.jetbrains.annotations.NotNull;

/** The "do not ask again" check box of a dialog. */
public interface DoNotAskOption {

	/** Whether the box starts unchecked (the question is asked). */
	boolean isToBeShown();

	/** Remembers the box state and the button pressed. */
	void setToBeShown(boolean toBeShown, int exitCode);

	/** Whether the state can be unchecked. */
	boolean canBeHidden();

	/** Whether the choice is remembered when cancelled. */
	boolean shouldSaveOptionsOnCancel();

	/** The label of the box. */
	@NotNull
	String getDoNotShowMessage();

	/** A "do not ask again" option that hands the checked state to {@link #rememberChoice}. */
	abstract class Adapter implements DoNotAskOption {

		/** Remembers the choice. */
		public abstract void rememberChoice(boolean isSelected, int exitCode);

		@Override
		public boolean isToBeShown() {
			return true;
		}

		@Override
		public void setToBeShown(boolean toBeShown, int exitCode) {
			rememberChoice(!toBeShown, exitCode);
		}

		@Override
		public boolean canBeHidden() {
			return true;
		}

		@Override
		public boolean shouldSaveOptionsOnCancel() {
			return false;
		}

		@Override
		public @NotNull String getDoNotShowMessage() {
			return "Do not ask again";
		}
	}
}

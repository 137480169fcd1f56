/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.AnAction, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import java.util.Objects;
import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An action shown in menus and toolbars; its look is kept in a template presentation. */
public abstract class AnAction {

	private final Presentation templatePresentation = new Presentation();

	/** Creates an action without text. */
	public AnAction() {
	}

	/** Creates an action with the given text. */
	public AnAction(@Nullable String text) {
		this(text, null, null);
	}

	/** Creates an action with text, description and icon. */
	public AnAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
		templatePresentation.setText(text);
		templatePresentation.setDescription(description);
		templatePresentation.setIcon(icon);
	}

	/** Performs the action. */
	public abstract void actionPerformed(@NotNull AnActionEvent e);

	/** Updates the event's presentation; by default nothing changes. */
	public void update(@NotNull AnActionEvent e) {
	}

	/** The thread update runs on. */
	public @NotNull ActionUpdateThread getActionUpdateThread() {
		return ActionUpdateThread.BGT;
	}

	/** Whether the action may run while indices are built. */
	public boolean isDumbAware() {
		return this instanceof com.intellij.openapi.project.DumbAware;
	}

	/** Copies text, description and icon of the other action. */
	public final void copyFrom(@NotNull AnAction sourceAction) {
		templatePresentation.copyFrom(Objects.requireNonNull(sourceAction).getTemplatePresentation());
	}

	/** The presentation every event's presentation starts from. */
	public final @NotNull Presentation getTemplatePresentation() {
		return templatePresentation;
	}

	/** The text of the template presentation. */
	public final @Nullable String getTemplateText() {
		return templatePresentation.getText();
	}

	@Override
	public String toString() {
		return String.valueOf(getTemplateText());
	}
}

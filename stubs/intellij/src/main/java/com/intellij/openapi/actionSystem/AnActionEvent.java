/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.AnActionEvent, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The context an action is updated or performed in. */
public class AnActionEvent {

	private final DataContext dataContext;
	private final Presentation presentation;
	private final String place;
	private final @Nullable InputEvent inputEvent;
	private final int modifiers;
	private final ActionManager actionManager;
	private final @Nullable UpdateSession updateSession = new UpdateSession();

	/** Creates an event. */
	public AnActionEvent(@NotNull DataContext dataContext, @NotNull Presentation presentation, @NotNull String place,
			@NotNull ActionUiKind uiKind, @Nullable InputEvent inputEvent, int modifiers,
			@NotNull ActionManager actionManager) {
		this.dataContext = Objects.requireNonNull(dataContext);
		this.presentation = Objects.requireNonNull(presentation);
		this.place = Objects.requireNonNull(place);
		this.inputEvent = inputEvent;
		this.modifiers = modifiers;
		this.actionManager = Objects.requireNonNull(actionManager);
	}

	/** Creates an event for the given data context. */
	public static @NotNull AnActionEvent createEvent(@NotNull DataContext dataContext,
			@Nullable Presentation presentation, @NotNull String place, @NotNull ActionUiKind uiKind,
			@Nullable InputEvent event) {
		return new AnActionEvent(dataContext, presentation == null ? new Presentation() : presentation, place, uiKind,
				event, event == null ? 0 : event.getModifiersEx(), ActionManager.getInstance());
	}

	/** Creates an event for the given action; the presentation starts as a copy of its template. */
	public static @NotNull AnActionEvent createEvent(@NotNull AnAction action, @NotNull DataContext dataContext,
			@Nullable Presentation presentation, @NotNull String place, @NotNull ActionUiKind uiKind,
			@Nullable InputEvent event) {
		Presentation actual = presentation;
		if (actual == null) {
			actual = new Presentation();
			actual.copyFrom(action.getTemplatePresentation());
		}
		return createEvent(dataContext, actual, place, uiKind, event);
	}

	/** The data context. */
	public @NotNull DataContext getDataContext() {
		return dataContext;
	}

	/** Looks up data in the context. */
	public <T> @Nullable T getData(@NotNull DataKey<T> key) {
		return dataContext.getData(key);
	}

	/** The project of the context, if any. */
	public @Nullable Project getProject() {
		return getData(CommonDataKeys.PROJECT);
	}

	/** The presentation this event updates. */
	public @NotNull Presentation getPresentation() {
		return presentation;
	}

	/** The place the action is shown at. */
	public @NotNull String getPlace() {
		return place;
	}

	/** The input event that caused this event, if any. */
	public @Nullable InputEvent getInputEvent() {
		return inputEvent;
	}

	/** The modifier keys held. */
	public int getModifiers() {
		return modifiers;
	}

	/** The action manager. */
	public @NotNull ActionManager getActionManager() {
		return actionManager;
	}

	/** The session of the running update. */
	public @Nullable UpdateSession getUpdateSession() {
		return updateSession;
	}
}

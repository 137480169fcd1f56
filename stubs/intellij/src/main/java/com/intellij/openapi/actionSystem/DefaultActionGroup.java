/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.DefaultActionGroup, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A group whose children are a list. */
public class DefaultActionGroup extends ActionGroup {

	private final List<AnAction> children = new ArrayList<>();

	/** Creates an empty group. */
	public DefaultActionGroup() {
	}

	/** Creates an empty group with a name. */
	public DefaultActionGroup(@Nullable String name, boolean popup) {
		super(name, popup);
	}

	/** Creates a popup group without text. */
	public static @NotNull DefaultActionGroup createPopupGroupWithEmptyText() {
		return new DefaultActionGroup(null, true);
	}

	/** Adds an action at the end. */
	public final void add(@NotNull AnAction action) {
		addAction(action);
	}

	/** Adds an action at the end. */
	public final void add(@NotNull AnAction action, @NotNull ActionManager actionManager) {
		addAction(action);
	}

	/** Adds an action where the constraints say. */
	public final void add(@NotNull AnAction action, @NotNull Constraints constraint,
			@NotNull ActionManager actionManager) {
		Objects.requireNonNull(action);
		if (constraint.myAnchor == Anchor.FIRST) {
			children.add(0, action);
		} else {
			children.add(action);
		}
	}

	/** Adds an action at the end. */
	public final void addAction(@NotNull AnAction action) {
		children.add(Objects.requireNonNull(action));
	}

	/** Adds a separator at the end. */
	public final void addSeparator() {
		children.add(Separator.getInstance());
	}

	/** Whether the action is a direct child. */
	public boolean containsAction(@NotNull AnAction action) {
		return children.contains(action);
	}

	/** The direct children. */
	public AnAction @NotNull [] getChildren(@Nullable ActionManager actionManager) {
		return children.toArray(new AnAction[0]);
	}

	@Override
	public AnAction @NotNull [] getChildren(@Nullable AnActionEvent e) {
		return getChildren((ActionManager) null);
	}
}

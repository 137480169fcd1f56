/*
 * Turns a value pulled from an action event into the action's visibility, enabled state and
 * execution. update and actionPerformed are final and each calls getActionableValue afresh.
 * Subclasses supply that lookup and performAction, and may refine isActionEnabled and the hook for
 * a disabled description.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.melnevo.ide.intellij.util.ui.MessageBundleAction;

import javax.swing.Icon;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base class for actions that base their enabled state on the determined value.
 */
public abstract class ContextValueActionBase<T> extends MessageBundleAction {

	protected ContextValueActionBase(Class<?> caller) {
		super(caller);
	}

	protected ContextValueActionBase(Class<?> caller, @Nullable Icon icon) {
		super(caller, icon);
	}

	@Override
	public final void update(@NonNull AnActionEvent e) {
		// A null value hides the action; a non-null one shows it and isActionEnabled decides
		// whether it can be clicked, and a visible but disabled item also gets the description
		// hook.
		T value = getActionableValue(e);
		Presentation presentation = e.getPresentation();
		if (value != null) {
			boolean isEnabled = isActionEnabled(value);
			presentation.setVisible(true);
			presentation.setEnabled(isEnabled);
			if (!isEnabled) {
				adjustDescriptionWhenItemDisabled(presentation);
			}
		} else {
			presentation.setVisible(false);
			adjustDescriptionWhenItemDisabled(presentation);
		}
	}

	/** Determines the actionable value from the event. */
	protected abstract @Nullable T getActionableValue(AnActionEvent e);

	/** Determines whether the action is enabled. Default implementation always returns true. */
	protected boolean isActionEnabled(T value) {
		return true;
	}

	protected void adjustDescriptionWhenItemDisabled(Presentation presentation) {
		// do nothing by default
	}

	@Override
	public final void actionPerformed(@NonNull AnActionEvent e) {
		// The value is looked up again instead of being reused from update, and a null result
		// makes the click do nothing.
		T value = getActionableValue(e);
		if (value != null) {
			performAction(value, e);
		}
	}

	protected abstract void performAction(T value, AnActionEvent e);

	/**
	 * Left abstract so that each subclass must choose the thread on which update runs.
	 */
	@Override
	public abstract @NonNull ActionUpdateThread getActionUpdateThread();
}

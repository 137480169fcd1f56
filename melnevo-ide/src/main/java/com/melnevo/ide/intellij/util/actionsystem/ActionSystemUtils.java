/*
 * Builds a popup group that mirrors the direct children of an existing DefaultActionGroup,
 * wrapping each non-separator child in an anonymous AnAction that forwards update and
 * actionPerformed to it. The forwarded event carries a DataContext that also answers one extra key
 * with a fixed value. enrichActionGroup drives the loop, and the three enrichDataContext overloads
 * build the wrapping layer by layer: action, then event, then data context.
 */
package com.melnevo.ide.intellij.util.actionsystem;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.melnevo.ide.intellij.CompatibilityMethods;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ActionSystemUtils {
	/**
	 * Creates a popup group whose actions wrap the direct children of the given {@link DefaultActionGroup} and add the
	 * given key/value pair to their {@link DataContext}. Separators are kept as they are.
	 */
	public static <T> DefaultActionGroup enrichActionGroup(DefaultActionGroup group, DataKey<T> key, T value) {
		DefaultActionGroup defaultActionGroup = DefaultActionGroup.createPopupGroupWithEmptyText();
		ActionManager actionManager = ActionManager.getInstance();
		// Children are read once here, so actions added to the source group later do not appear in
		// the returned copy.
		for (AnAction action : CompatibilityMethods.OnDefaultActionGroup.getChildren(group, actionManager)) {
			defaultActionGroup.add(enrichDataContext(action, key, value), actionManager);
		}
		return defaultActionGroup;
	}

	private static <T> AnAction enrichDataContext(final AnAction action, DataKey<T> key, T value) {
		// Separators have no update or perform behaviour to redirect, so the same instance is
		// reused.
		if (action instanceof Separator) {
			return action;
		}

		// Delegating isDumbAware and getActionUpdateThread keeps the wrapper usable in dumb mode,
		// and updated on the same thread, exactly like the wrapped action instead of using
		// AnAction's defaults.
		AnAction enrichedAction = new AnAction() {

			@Override
			public void update(@NonNull AnActionEvent e) {
				action.update(enrichDataContext(e, key, value));
			}

			@Override
			public void actionPerformed(@NonNull AnActionEvent e) {
				action.actionPerformed(enrichDataContext(e, key, value));
			}

			@Override
			public boolean isDumbAware() {
				return action.isDumbAware();
			}

			@Override
			public @NonNull ActionUpdateThread getActionUpdateThread() {
				return action.getActionUpdateThread();
			}
		};

		// Copies the template presentation and shortcuts, so the wrapper shows the wrapped
		// action's text and icon in the menu.
		enrichedAction.copyFrom(action);
		return enrichedAction;
	}

	private static <T> AnActionEvent enrichDataContext(AnActionEvent event, DataKey<T> key, T value) {
		DataContext originalDataContext = event.getDataContext();
		DataContext enrichedDataContext = enrichDataContext(originalDataContext, key, value);
		// Presentation, place, input event, modifiers and action manager are carried over, so
		// whatever the wrapped update writes to the presentation is what the platform reads back.
		return CompatibilityMethods.OnAnActionEvent.newAnActionEvent(enrichedDataContext, event.getPresentation(),
				event.getPlace(), event.getInputEvent(), event.getModifiers(), event.getActionManager());
	}

	private static <T> DataContext enrichDataContext(DataContext dataContext, DataKey<T> key, T value) {
		// The resulting context answers the given key with the value and defers every other key to
		// the original context.
		return SimpleDataContext.getSimpleContext(key, value, dataContext);
	}
}

/*
 * Supplies the actionable value from the platform's selected item, accepting it only when it is an
 * instance of the configured class.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;

import java.util.Objects;

import javax.swing.Icon;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Actions that act on the selected item. */
public abstract class SelectedItemActionBase<T> extends ContextValueActionBase<T> {

	private final Class<T> itemClass;

	protected SelectedItemActionBase(Class<T> itemClass, Class<?> caller) {
		this(itemClass, caller, null);
	}

	protected SelectedItemActionBase(Class<T> itemClass, Class<?> caller, @Nullable Icon icon) {
		super(caller, icon);
		this.itemClass = Objects.requireNonNull(itemClass);
	}

	@Override
	protected @Nullable T getActionableValue(AnActionEvent e) {
		Object item = e.getData(PlatformDataKeys.SELECTED_ITEM);
		// isInstance is false for null and for other types, so with itemClass String a selected
		// Integer yields null and the action is hidden.
		if (itemClass.isInstance(item)) {
			return itemClass.cast(item);
		}
		return null;
	}
}

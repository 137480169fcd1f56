/*
 * Supplies the actionable value by reading one DataKey from the event's data context, so the
 * action is hidden whenever the context has no value for that key.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKey;

import java.util.Objects;

import javax.swing.Icon;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Actions that act on values from {@link DataKey}s. */
public abstract class DataKeyActionBase<T> extends ContextValueActionBase<T> {

	private final DataKey<T> dataKey;

	protected DataKeyActionBase(DataKey<T> dataKey, Class<?> caller) {
		this(dataKey, caller, null);
	}

	protected DataKeyActionBase(DataKey<T> dataKey, Class<?> caller, @Nullable Icon icon) {
		super(caller, icon);
		// A null key fails here at construction instead of on the first update.
		this.dataKey = Objects.requireNonNull(dataKey);
	}

	@Override
	protected @Nullable T getActionableValue(AnActionEvent e) {
		return e.getData(dataKey);
	}
}

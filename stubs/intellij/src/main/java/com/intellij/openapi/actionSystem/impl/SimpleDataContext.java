/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.impl.SimpleDataContext, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A data context over a map of values, falling back to a parent context. */
public final class SimpleDataContext implements DataContext {

	private final Map<String, Object> values;
	private final @Nullable DataContext parent;

	private SimpleDataContext(Map<String, Object> values, @Nullable DataContext parent) {
		this.values = values;
		this.parent = parent;
	}

	@Override
	public @Nullable Object getData(@NotNull String dataId) {
		if (values.containsKey(dataId)) {
			return values.get(dataId);
		}
		return parent == null ? null : parent.getData(dataId);
	}

	/** A context holding one value over a parent. */
	public static <T> @NotNull DataContext getSimpleContext(@NotNull DataKey<? super T> dataKey, T data,
			@Nullable DataContext parent) {
		Map<String, Object> values = new HashMap<>();
		values.put(dataKey.getName(), data);
		return new SimpleDataContext(values, parent);
	}

	/** Starts a builder. */
	public static @NotNull Builder builder() {
		return new Builder(null);
	}

	/** Builds a {@link SimpleDataContext}. */
	public static final class Builder {

		private final Map<String, Object> values = new HashMap<>();
		private final @Nullable DataContext parent;

		private Builder(@Nullable DataContext parent) {
			this.parent = parent;
		}

		/** Adds a value; null values are left out. */
		public <T> @NotNull Builder add(@NotNull DataKey<? super T> dataKey, @Nullable T value) {
			if (value != null) {
				values.put(dataKey.getName(), value);
			}
			return this;
		}

		/** Builds the context. */
		public @NotNull DataContext build() {
			return new SimpleDataContext(new HashMap<>(values), parent);
		}
	}
}

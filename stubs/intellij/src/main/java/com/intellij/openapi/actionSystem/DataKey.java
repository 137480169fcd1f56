/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.DataKey, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A typed key of data in a {@link DataContext}. */
public final class DataKey<T> {

	private static final ConcurrentMap<String, DataKey<?>> KEYS = new ConcurrentHashMap<>();

	private final String name;

	private DataKey(String name) {
		this.name = name;
	}

	/** Returns the key of that name, creating it once. */
	@SuppressWarnings("unchecked")
	public static <T> @NotNull DataKey<T> create(@NotNull String name) {
		return (DataKey<T>) KEYS.computeIfAbsent(Objects.requireNonNull(name), DataKey::new);
	}

	/** The name. */
	public @NotNull String getName() {
		return name;
	}

	/** Whether the data id names this key. */
	public boolean is(@Nullable String dataId) {
		return name.equals(dataId);
	}

	/** Looks this key up in the context. */
	public @Nullable T getData(@NotNull DataContext dataContext) {
		return dataContext.getData(this);
	}

	@Override
	public String toString() {
		return name;
	}
}

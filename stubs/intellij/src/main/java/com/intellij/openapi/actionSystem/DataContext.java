/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.DataContext, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Data available to actions, looked up by key. */
@FunctionalInterface
public interface DataContext {

	/** An empty context. */
	DataContext EMPTY_CONTEXT = dataId -> null;

	/** Looks up data by id. */
	@Nullable
	Object getData(@NotNull String dataId);

	/** Looks up data by key. */
	@SuppressWarnings("unchecked")
	default <T> @Nullable T getData(@NotNull DataKey<T> key) {
		return (T) getData(key.getName());
	}
}

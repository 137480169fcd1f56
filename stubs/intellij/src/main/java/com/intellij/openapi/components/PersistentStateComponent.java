/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.components.PersistentStateComponent, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A component whose state is stored. */
public interface PersistentStateComponent<T> {

	/** The state to store. */
	@Nullable
	T getState();

	/** Loads a stored state. */
	void loadState(@NotNull T state);
}

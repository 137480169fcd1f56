/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.DataProvider, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A component that provides data for its data context. */
@FunctionalInterface
public interface DataProvider {

	/** Returns the data of that id, or null. */
	@Nullable
	Object getData(@NotNull String dataId);
}

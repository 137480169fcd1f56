/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.components.ComponentManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Something that holds services: the application or a project. */
public interface ComponentManager extends Disposable {

	/** The service of that class, created on first use; null if none is registered. */
	<T> @Nullable T getService(@NotNull Class<T> serviceClass);

	/** Whether disposed. */
	boolean isDisposed();
}

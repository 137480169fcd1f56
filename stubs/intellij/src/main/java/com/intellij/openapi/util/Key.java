/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.util.Key, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.util;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A typed key of user data. */
public class Key<T> {

	private final String name;

	/** Creates a key. */
	public Key(@NotNull String name) {
		this.name = Objects.requireNonNull(name);
	}

	/** Creates a key. */
	public static <T> @NotNull Key<T> create(@NotNull String name) {
		return new Key<>(name);
	}

	@Override
	public String toString() {
		return name;
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.extensions.PluginId, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.extensions;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** The id of a plugin. */
public final class PluginId {

	private final String idString;

	private PluginId(String idString) {
		this.idString = idString;
	}

	/** The id of that string. */
	public static @NotNull PluginId getId(@NotNull String idString) {
		return new PluginId(Objects.requireNonNull(idString));
	}

	/** The id as string. */
	public @NotNull String getIdString() {
		return idString;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PluginId other && other.idString.equals(idString);
	}

	@Override
	public int hashCode() {
		return idString.hashCode();
	}

	@Override
	public String toString() {
		return idString;
	}
}

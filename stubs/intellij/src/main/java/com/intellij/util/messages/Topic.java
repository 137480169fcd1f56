/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.messages.Topic, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.messages;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A message bus topic, carrying calls of the listener interface. */
public final class Topic<L> {

	private final String displayName;
	private final Class<L> listenerClass;

	/** Creates a topic. */
	public Topic(@NotNull String displayName, @NotNull Class<L> listenerClass) {
		this.displayName = Objects.requireNonNull(displayName);
		this.listenerClass = Objects.requireNonNull(listenerClass);
	}

	/** Creates a topic. */
	public static <L> @NotNull Topic<L> create(@NotNull String displayName, @NotNull Class<L> listenerClass) {
		return new Topic<>(displayName, listenerClass);
	}

	/** The listener interface. */
	public @NotNull Class<L> getListenerClass() {
		return listenerClass;
	}

	@Override
	public String toString() {
		return displayName;
	}
}

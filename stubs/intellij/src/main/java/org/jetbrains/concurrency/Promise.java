/*
 * Stand-in for the IntelliJ Platform class org.jetbrains.concurrency.Promise, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package org.jetbrains.concurrency;

import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/** A value available now or later. The stand-in only has resolved promises. */
public final class Promise<T> {

	private final T value;

	private Promise(T value) {
		this.value = value;
	}

	/** A resolved promise. */
	public static <T> @NotNull Promise<T> resolved(T value) {
		return new Promise<>(value);
	}

	/** Runs the handler with the value when resolved. */
	public @NotNull Promise<T> onSuccess(@NotNull Consumer<? super T> handler) {
		Objects.requireNonNull(handler).accept(value);
		return this;
	}
}

package com.melnevo.ide.commons.util.function;

import java.util.function.Consumer;

/**
 * Similar to {@link Consumer} but with a declared exception.
 * Exceptions are wrapped around as {@link RuntimeException}.
 */
@FunctionalInterface
public interface ICheckedConsumer<T, E extends Exception> {

	/**
	 * See {@link Consumer#accept(Object)}.
	 */
	void accept(T t) throws E;

	/**
	 * Converts the given consumer to {@link Consumer} by wrapping
	 * exceptions thrown from {@link #accept(Object)} into {@link RuntimeException}.
	 */
	static <T> Consumer<T> unchecked(ICheckedConsumer<T, ?> function) {
		return t -> {
			try {
				function.accept(t);
			} catch (RuntimeException e) {
				// Runtime exceptions pass through unchanged, so callers see the original type.
				// Only checked exceptions are wrapped, and the cause is kept.
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
	}
}

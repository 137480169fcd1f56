package com.melnevo.ide.commons.util.function;

import java.util.function.Function;

@FunctionalInterface
public interface ICheckedFunction<T, R, E extends Throwable> {

	/**
	 * See {@link Function#apply(Object)}.
	 */
	R apply(T t) throws E;

	static <T, E extends Exception> ICheckedFunction<T, T, E> identity() {
		return t -> t;
	}

	/**
	 * Converts the given function to {@link Function} by wrapping
	 * exceptions thrown from {@link #apply(Object)} into {@link RuntimeException}.
	 */
	static <T, R> Function<T, R> unchecked(ICheckedFunction<T, R, ?> function) {
		return t -> {
			try {
				return function.apply(t);
			} catch (RuntimeException | Error e) {
				// Errors and runtime exceptions pass through unwrapped. Because E may be any
				// Throwable, every other throwable is wrapped with its cause kept.
				throw e;
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		};
	}
}

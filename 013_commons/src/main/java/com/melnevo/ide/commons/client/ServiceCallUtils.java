package com.melnevo.ide.commons.client;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.util.function.ICheckedSupplier;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for performing service calls.
 */
public final class ServiceCallUtils {

	private ServiceCallUtils() {
	}

	/**
	 * Calls the given {@code poll} until it returns a present result, sleeping for the given interval between two
	 * calls, and returns that result.
	 *
	 * @throws E                    if a call of {@code poll} fails; polling stops then.
	 * @throws InterruptedException if the thread is interrupted while waiting for the next call.
	 */
	public static <T, E extends Exception> T pollRepeatedly(ICheckedSupplier<Optional<T>, E> poll, long interval,
			TimeUnit unit) throws E, InterruptedException {
		Objects.requireNonNull(poll);
		Objects.requireNonNull(unit);
		Preconditions.checkArgument(interval >= 0, "The polling interval must not be negative: %s", interval);
		while (true) {
			Optional<T> result = poll.get();
			if (result.isPresent()) {
				return result.get();
			}
			unit.sleep(interval);
		}
	}
}

package com.melnevo.ide.commons.util.function;

import java.util.function.Supplier;

/**
 * A {@link Supplier} that may throw the checked exception {@code E}.
 *
 * @param <T> the type of the supplied value.
 * @param <E> the exception that supplying may throw.
 */
@FunctionalInterface
public interface ICheckedSupplier<T, E extends Throwable> {

	/**
	 * See {@link Supplier#get()}.
	 */
	T get() throws E;
}

package com.melnevo.ide.cli.util.picocli;

import com.google.common.base.Throwables;
import com.melnevo.ide.commons.util.function.ICheckedSupplier;

import picocli.CommandLine.TypeConversionException;

/**
 * Utilities for Picocli-style type converters.
 */
public class TypeConverterUtils {

	private TypeConverterUtils() {
	}

	/**
	 * Wraps the execution of the passed {@link ICheckedSupplier} and translates exceptions of the provided exceptionType
	 * into a {@link TypeConversionException}.
	 * <p>
	 * This is syntactic sugar to make the use of type converters easier.
	 */
	public static <T, E extends Exception> T convert(ICheckedSupplier<T, E> conversion,
			Class<E> exceptionType) throws TypeConversionException {
		try {
			return conversion.get();
		} catch (Exception e) {
			// Only the declared exception type is turned into a conversion error. Unchecked
			// exceptions are rethrown unchanged.
			if (exceptionType.isInstance(e)) {
				throw createTypeConversionException(e);
			} else {
				Throwables.throwIfUnchecked(e);
				throw new AssertionError(e);
			}
		}
	}

	private static TypeConversionException createTypeConversionException(Exception cause) {
		// The constructor takes only a message, so the cause is attached separately to keep its
		// stack trace.
		TypeConversionException exception = new TypeConversionException(cause.getMessage());
		exception.initCause(cause);
		return exception;
	}
}

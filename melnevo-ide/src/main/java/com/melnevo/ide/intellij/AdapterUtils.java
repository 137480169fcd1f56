package com.melnevo.ide.intellij;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Utility methods to simplify object adaption. */
public class AdapterUtils {

	/**
	 * Attempts to adapt the passed instance to the given type if possible.
	 *
	 * Example usage:
	 *
	 * <pre>
	 * DataContext dataContext;
	 * AdapterUtils.adapt(PlatformDataKeys.SELECTION.getData(dataContext), String.class)
	 * 	.ifPresent(string -> /* do something with string * /);
	 * </pre>
	 */
	public static <T> Optional<T> adapt(@Nullable Object object, @NotNull Class<T> targetType) {
		// A null input gives an empty Optional instead of reaching the instance check and cast.
		if (object == null) {
			return Optional.empty();
		}

		// Only instances of targetType, including subtypes, come back. Anything else is empty and
		// is never converted.
		if (targetType.isInstance(object)) {
			return Optional.of(targetType.cast(object));
		}

		return Optional.empty();
	}
}

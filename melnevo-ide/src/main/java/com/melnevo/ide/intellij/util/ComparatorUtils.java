package com.melnevo.ide.intellij.util;

import java.util.Comparator;
import java.util.Objects;
import java.util.function.Function;

/**
 * Helpers to build {@link Comparator}s over objects of mixed types.
 */
public final class ComparatorUtils {

	private ComparatorUtils() {
	}

	/**
	 * Returns a comparator that orders instances of the given type before all other objects and compares two
	 * instances by the key extracted from them. Two objects that are both not instances of the type are equal for
	 * this comparator, so a following comparator ({@link Comparator#thenComparing(Comparator)}) decides on them.
	 */
	public static <T, K> Comparator<Object> compareIf(Class<T> type, Function<? super T, ? extends K> keyExtractor,
			Comparator<? super K> keyComparator) {
		Objects.requireNonNull(type);
		Objects.requireNonNull(keyExtractor);
		Objects.requireNonNull(keyComparator);
		return (left, right) -> {
			boolean leftMatches = type.isInstance(left);
			boolean rightMatches = type.isInstance(right);
			if (leftMatches && rightMatches) {
				return keyComparator.compare(keyExtractor.apply(type.cast(left)), keyExtractor.apply(type.cast(right)));
			}
			if (leftMatches) {
				return -1;
			}
			if (rightMatches) {
				return 1;
			}
			return 0;
		};
	}
}

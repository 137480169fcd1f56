// Stand-in for the maker's library class org.solmerio.lib.commons.collections.Pair (not served by any registry):
// only the members this project calls.
package org.solmerio.lib.commons.collections;

import java.util.Objects;

/** An immutable pair of two values. */
public final class Pair<S, T> {

	/** The first value. */
	private final S first;

	/** The second value. */
	private final T second;

	private Pair(S first, T second) {
		this.first = first;
		this.second = second;
	}

	/** Creates a pair. */
	public static <S, T> Pair<S, T> createPair(S first, T second) {
		return new Pair<>(first, second);
	}

	/** Returns the first value. */
	public S getFirst() {
		return first;
	}

	/** Returns the second value. */
	public T getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Pair<?, ?> that && Objects.equals(first, that.first)
				&& Objects.equals(second, that.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}

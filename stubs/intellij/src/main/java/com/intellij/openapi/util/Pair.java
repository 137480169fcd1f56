/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.util.Pair, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.util;

import java.util.Objects;

/** Two values. */
public class Pair<A, B> {

	/** The first value. */
	public final A first;
	/** The second value. */
	public final B second;

	/** Creates a pair. */
	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	/** Creates a pair. */
	public static <A, B> Pair<A, B> create(A first, B second) {
		return new Pair<>(first, second);
	}

	/** The first value. */
	public final A getFirst() {
		return first;
	}

	/** The second value. */
	public final B getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Pair<?, ?> other && Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "<" + first + "," + second + ">";
	}
}

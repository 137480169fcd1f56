package com.melnevo.ide.commons.util.function;

/**
 * {@link java.util.function.Consumer} for three values.
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {

	/**
	 * It returns nothing, so it works only through side effects on the three values.
	 */
	void accept(A a, B b, C c);
}

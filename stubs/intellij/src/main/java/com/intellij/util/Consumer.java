/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.Consumer, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util;

/** Consumes a value. */
@FunctionalInterface
public interface Consumer<T> {

	/** Consumes the value. */
	void consume(T t);
}

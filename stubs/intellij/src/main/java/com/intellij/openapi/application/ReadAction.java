/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.application.ReadAction, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

/** Runs code under the read lock; the stand-in has no lock, so it just runs it. */
public final class ReadAction {

	private ReadAction() {
	}

	/** Computes a value. */
	public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
		return action.compute();
	}

	/** Runs code. */
	public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
		action.run();
	}
}

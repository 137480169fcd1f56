/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.diagnostic.Logger, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.diagnostic;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The platform's logger; here it writes to {@link java.lang.System.Logger}. */
public class Logger {

	private final System.Logger delegate;

	private Logger(String category) {
		this.delegate = System.getLogger(category);
	}

	/** The logger of a category. */
	public static @NotNull Logger getInstance(@NotNull String category) {
		return new Logger(Objects.requireNonNull(category));
	}

	/** The logger of a class. */
	public static @NotNull Logger getInstance(@NotNull Class<?> cl) {
		return new Logger("#" + cl.getName());
	}

	/** Whether debug output is on. */
	public boolean isDebugEnabled() {
		return delegate.isLoggable(System.Logger.Level.DEBUG);
	}

	/** Whether trace output is on. */
	public boolean isTraceEnabled() {
		return delegate.isLoggable(System.Logger.Level.TRACE);
	}

	/** Logs at trace level. */
	public void trace(@Nullable String message) {
		delegate.log(System.Logger.Level.TRACE, message);
	}

	/** Logs at debug level. */
	public void debug(@Nullable String message) {
		delegate.log(System.Logger.Level.DEBUG, message);
	}

	/** Logs at info level. */
	public void info(@Nullable String message) {
		delegate.log(System.Logger.Level.INFO, message);
	}

	/** Logs at warn level. */
	public void warn(@Nullable String message) {
		delegate.log(System.Logger.Level.WARNING, message);
	}

	/** Logs an error. */
	public void error(@Nullable String message, @Nullable Throwable t) {
		delegate.log(System.Logger.Level.ERROR, message, t);
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.UpdateSession, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** The session of an action update; lets the update hop to another thread. */
public class UpdateSession {

	/** Runs the supplier on the requested thread and returns its result. */
	public <T> T compute(@NotNull Object action, @NotNull String operationName,
			@NotNull ActionUpdateThread updateThread, @NotNull Supplier<? extends T> supplier) {
		if (updateThread == ActionUpdateThread.EDT && !EventQueue.isDispatchThread()) {
			AtomicReference<T> result = new AtomicReference<>();
			try {
				EventQueue.invokeAndWait(() -> result.set(supplier.get()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(operationName + " failed", e.getCause());
			}
			return result.get();
		}
		return supplier.get();
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.application.Application, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.ServiceContainer;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The running application: application services and the UI thread. (An interface on the platform;
 * a class here, so the stand-in has one working instance.)
 */
public class Application implements ComponentManager {

	private final ServiceContainer services = new ServiceContainer(this, Application.class);
	private volatile boolean disposed;

	/** Registers an application service. */
	public void registerService(@NotNull Class<?> serviceInterface, @NotNull Class<?> implementation) {
		services.register(serviceInterface, implementation);
	}

	@Override
	public <T> @Nullable T getService(@NotNull Class<T> serviceClass) {
		return services.getService(serviceClass);
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	@Override
	public void dispose() {
		disposed = true;
		services.disposeAll();
	}

	/** Runs the runnable later on the UI thread. */
	public void invokeLater(@NotNull Runnable runnable) {
		EventQueue.invokeLater(runnable);
	}

	/** Runs the runnable later on the UI thread; the modality is not modelled. */
	public void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state) {
		EventQueue.invokeLater(runnable);
	}

	/** Runs the runnable on the UI thread and waits for it. */
	public void invokeAndWait(@NotNull Runnable runnable) {
		if (EventQueue.isDispatchThread()) {
			runnable.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(runnable);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
	}

	/** Whether the current thread is the UI thread. */
	public boolean isDispatchThread() {
		return EventQueue.isDispatchThread();
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.project.impl.ProjectImpl, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.project.impl;

import com.intellij.openapi.components.ServiceContainer;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBus;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A project with a service container and message bus: how the stand-in opens a project (the
 * platform does this when a project is opened). Register the project services from plugin.xml
 * with {@link #registerService(Class, Class)}.
 */
public class ProjectImpl implements Project {

	private final String name;
	private final @Nullable String basePath;
	private final MessageBus messageBus = new MessageBus();
	private final ServiceContainer services = new ServiceContainer(this, Project.class);
	private volatile boolean disposed;

	/** Creates an open project. */
	public ProjectImpl(@NotNull String name, @Nullable String basePath) {
		this.name = Objects.requireNonNull(name);
		this.basePath = basePath;
	}

	/** Registers a project service. */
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

	@Override
	public @NotNull String getName() {
		return name;
	}

	@Override
	public @Nullable String getBasePath() {
		return basePath;
	}

	@Override
	public @NotNull MessageBus getMessageBus() {
		return messageBus;
	}

	@Override
	public boolean isInitialized() {
		return !disposed;
	}

	@Override
	public String toString() {
		return "Project '" + name + "'";
	}
}

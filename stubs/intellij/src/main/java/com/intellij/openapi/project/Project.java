/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.project.Project, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.util.messages.MessageBus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An open project. */
public interface Project extends ComponentManager {

	/** The project's name. */
	@NotNull
	String getName();

	/** The project's base directory, if any. */
	@Nullable
	String getBasePath();

	/** The project's message bus. */
	@NotNull
	MessageBus getMessageBus();

	/** Whether fully opened. */
	boolean isInitialized();
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.extensions.PluginDescriptor, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What plugin.xml says about a plugin. */
public interface PluginDescriptor {

	/** The plugin id. */
	@NotNull
	PluginId getPluginId();

	/** The plugin name. */
	@Nullable
	String getName();

	/** The plugin version. */
	@Nullable
	String getVersion();
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.ide.plugins.cl.PluginAwareClassLoader, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ide.plugins.cl;

import com.intellij.openapi.extensions.PluginDescriptor;

import org.jetbrains.annotations.NotNull;

/** A class loader that knows the plugin it loads. */
public interface PluginAwareClassLoader {

	/** The plugin loaded by this class loader. */
	@NotNull
	PluginDescriptor getPluginDescriptor();
}

/*
 * Supplies the user-agent product entries for IntelliJ: one for this plugin, taken from the
 * descriptor of the class loader that loaded this class, and one for the host IDE, taken from
 * ApplicationInfo.
 */
package com.melnevo.ide.intellij.client.services;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.intellij.ide.plugins.cl.PluginAwareClassLoader;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.melnevo.ide.commons.client.services.UserAgentProduct;
import com.melnevo.ide.commons.client.services.impl.UserAgentStrategyBase;

import org.checkerframework.checker.nullness.qual.Nullable;

public class IntellijUserAgentStrategy extends UserAgentStrategyBase {

	/**
	 * Null when this class's loader is not plugin-aware, or when a test passes null.
	 */
	@Nullable
	private final PluginDescriptor plugin;

	public IntellijUserAgentStrategy() {
		this(getPluginDescriptor());
	}

	@VisibleForTesting
	IntellijUserAgentStrategy(@Nullable PluginDescriptor plugin) {
		this.plugin = plugin;
	}

	private static @Nullable PluginDescriptor getPluginDescriptor() {
		ClassLoader classLoader = IntellijUserAgentStrategy.class.getClassLoader();
		// Only a plugin-aware loader can report its plugin, so any other loader yields null rather
		// than an error.
		if (classLoader instanceof PluginAwareClassLoader pluginAwareClassLoader) {
			return pluginAwareClassLoader.getPluginDescriptor();
		}

		return null;
	}

	@Override
	protected ImmutableList<UserAgentProduct> getPluginProducts() {
		// The descriptor is passed as it is, possibly null, together with getters for its ID
		// string, version and name.
		return ImmutableList.of(UserAgentProduct.extract(plugin, p -> p.getPluginId().getIdString(),
				PluginDescriptor::getVersion, PluginDescriptor::getName));
	}

	@Override
	protected ImmutableList<UserAgentProduct> getIdeProducts() {
		// The ID is fixed as "com.intellij". The build string and full application name are read
		// from ApplicationInfo on each call.
		return ImmutableList.of(new UserAgentProduct("com.intellij",
				ApplicationInfo.getInstance().getBuild().toString(),
				ApplicationInfo.getInstance().getFullApplicationName()));
	}

}

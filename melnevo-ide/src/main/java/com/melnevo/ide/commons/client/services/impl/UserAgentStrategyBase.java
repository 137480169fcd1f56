package com.melnevo.ide.commons.client.services.impl;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.services.IUserAgentStrategy;
import com.melnevo.ide.commons.client.services.UserAgentProduct;

import java.util.Properties;

/**
 * Base of the {@link IUserAgentStrategy}s of the IDE integrations: the plugin's products, then the IDE's, then
 * the Java runtime and the operating system.
 */
public abstract class UserAgentStrategyBase implements IUserAgentStrategy {

	@Override
	public final ImmutableList<UserAgentProduct> getProducts() {
		Properties properties = System.getProperties();
		return ImmutableList.<UserAgentProduct>builder().addAll(getPluginProducts()).addAll(getIdeProducts())
				.add(new UserAgentProduct("Java", properties.getProperty("java.version"),
						properties.getProperty("java.vm.name")))
				.add(getOsProduct(properties)).build();
	}

	/** The operating system as {@code <base name>/<version> (<name> on <arch>)}, e.g. "Windows/10.0 (Windows 11 on amd64)". */
	private static UserAgentProduct getOsProduct(Properties properties) {
		String osName = properties.getProperty("os.name");
		int indexOfSpace = osName.indexOf(' ');
		String baseName = indexOfSpace >= 0 ? osName.substring(0, indexOfSpace) : osName;
		return new UserAgentProduct(baseName, properties.getProperty("os.version"),
				osName + " on " + properties.getProperty("os.arch"));
	}

	/** The products describing the IDE plugin. */
	protected abstract ImmutableList<UserAgentProduct> getPluginProducts();

	/** The products describing the IDE. */
	protected abstract ImmutableList<UserAgentProduct> getIdeProducts();
}

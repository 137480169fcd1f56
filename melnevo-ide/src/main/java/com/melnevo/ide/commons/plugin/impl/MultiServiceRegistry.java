package com.melnevo.ide.commons.plugin.impl;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

/**
 * A {@link IServiceRegistry} that looks up services in several delegate registries, in the given order. The first
 * delegate that has a service wins, so earlier delegates (e.g. a project scope) override later ones (e.g. the
 * application scope).
 */
public class MultiServiceRegistry implements IServiceRegistry {

	private final ImmutableList<IServiceRegistry> delegates;

	/**
	 * Creates the registry.
	 *
	 * @param delegates the registries to look up services in, in this order.
	 */
	public MultiServiceRegistry(IServiceRegistry... delegates) {
		this.delegates = ImmutableList.copyOf(delegates);
	}

	@Override
	public <T extends IPluginService> boolean hasService(Class<T> serviceInterface) {
		return delegates.stream().anyMatch(delegate -> delegate.hasService(serviceInterface));
	}

	@Override
	public <T extends IPluginService> T getService(Class<T> serviceInterface) {
		for (IServiceRegistry delegate : delegates) {
			if (delegate.hasService(serviceInterface)) {
				return delegate.getService(serviceInterface);
			}
		}
		throw new IllegalStateException("No service registered for " + serviceInterface.getName());
	}
}

package com.melnevo.ide.commons.plugin;

/**
 * The central registry of the {@link IPluginService}s of a host (IDE plugin or command-line program). Code gets the
 * services it needs by their interface, e.g. {@code registry.getService(ITaskExecutor.class)}.
 */
public interface IServiceRegistry {

	/** Returns whether a service implementing the given interface is registered. */
	<T extends IPluginService> boolean hasService(Class<T> serviceInterface);

	/**
	 * Returns the registered service implementing the given interface.
	 *
	 * @throws IllegalStateException if no such service is registered.
	 */
	<T extends IPluginService> T getService(Class<T> serviceInterface);
}

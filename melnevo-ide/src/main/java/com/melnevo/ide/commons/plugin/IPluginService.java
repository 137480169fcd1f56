package com.melnevo.ide.commons.plugin;

/**
 * Marker interface of all services that can be registered in and looked up from an {@link IServiceRegistry}. Services
 * are looked up by the interfaces (extending this one) that they implement.
 */
public interface IPluginService {
	// Marker interface.
}

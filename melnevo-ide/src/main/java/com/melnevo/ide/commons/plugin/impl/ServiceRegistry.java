package com.melnevo.ide.commons.plugin.impl;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link IServiceRegistry} to which services are added with {@link #registerService(IPluginService)}. A service is
 * registered under its class and under every interface it implements that extends {@link IPluginService}; a later
 * registration replaces an earlier one for the same type.
 */
public class ServiceRegistry implements IServiceRegistry {

	private final Map<Class<?>, IPluginService> servicesByType = new ConcurrentHashMap<>();

	/**
	 * Registers the given service under its class and every {@link IPluginService} interface it implements.
	 */
	public void registerService(IPluginService service) {
		Objects.requireNonNull(service);
		for (Class<?> type : collectServiceTypes(service.getClass())) {
			servicesByType.put(type, service);
		}
	}

	@Override
	public <T extends IPluginService> boolean hasService(Class<T> serviceInterface) {
		return servicesByType.containsKey(serviceInterface);
	}

	@Override
	public <T extends IPluginService> T getService(Class<T> serviceInterface) {
		IPluginService service = servicesByType.get(serviceInterface);
		if (service == null) {
			throw new IllegalStateException("No service registered for " + serviceInterface.getName());
		}
		return serviceInterface.cast(service);
	}

	/**
	 * Returns the given class, its superclasses and all interfaces it implements (directly or indirectly) that are
	 * assignable to {@link IPluginService}, excluding {@link IPluginService} itself.
	 */
	private static Set<Class<?>> collectServiceTypes(Class<?> serviceClass) {
		Set<Class<?>> serviceTypes = new HashSet<>();
		Deque<Class<?>> typesToVisit = new ArrayDeque<>();
		typesToVisit.add(serviceClass);
		while (!typesToVisit.isEmpty()) {
			Class<?> type = typesToVisit.remove();
			if (type == IPluginService.class || !IPluginService.class.isAssignableFrom(type)
					|| !serviceTypes.add(type)) {
				continue;
			}
			if (type.getSuperclass() != null) {
				typesToVisit.add(type.getSuperclass());
			}
			for (Class<?> implementedInterface : type.getInterfaces()) {
				typesToVisit.add(implementedInterface);
			}
		}
		return serviceTypes;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + servicesByType.keySet();
	}
}

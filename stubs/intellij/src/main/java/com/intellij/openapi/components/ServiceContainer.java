/*
 * Part of the IntelliJ Platform stand-in, with no platform class of this name: the service
 * container behind the stand-in's Application and Project (the platform's own container is internal).
 */
package com.intellij.openapi.components;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in helper (no platform counterpart by this name): the service registrations of the
 * application or one project. A service is created on first lookup from its registered
 * implementation class (or, for light services annotated {@link Service}, from the class itself),
 * through a constructor taking the owner or a no-argument one; private constructors are allowed.
 */
public final class ServiceContainer {

	private final Object owner;
	private final Class<?> ownerType;
	private final Map<Class<?>, Class<?>> implementations = new ConcurrentHashMap<>();
	private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

	/** Creates a container whose services may take the owner (of the given type) in their constructor. */
	public ServiceContainer(@NotNull Object owner, @NotNull Class<?> ownerType) {
		this.owner = Objects.requireNonNull(owner);
		this.ownerType = Objects.requireNonNull(ownerType);
	}

	/** Registers the implementation class of a service interface. */
	public void register(@NotNull Class<?> serviceInterface, @NotNull Class<?> implementation) {
		implementations.put(serviceInterface, implementation);
	}

	/** Returns the service, creating it on first use; null if it is not registered. */
	@SuppressWarnings("unchecked")
	public synchronized <T> @Nullable T getService(@NotNull Class<T> serviceClass) {
		Object instance = instances.get(serviceClass);
		if (instance != null) {
			return (T) instance;
		}
		Class<?> implementation = implementations.get(serviceClass);
		if (implementation == null && serviceClass.isAnnotationPresent(Service.class)) {
			implementation = serviceClass;
		}
		if (implementation == null) {
			return null;
		}
		instance = create(implementation);
		instances.put(serviceClass, instance);
		return (T) instance;
	}

	private Object create(Class<?> implementation) {
		try {
			for (Constructor<?> constructor : implementation.getDeclaredConstructors()) {
				Class<?>[] parameters = constructor.getParameterTypes();
				if (parameters.length == 1 && parameters[0].isAssignableFrom(ownerType)) {
					constructor.setAccessible(true);
					return constructor.newInstance(owner);
				}
			}
			Constructor<?> constructor = implementation.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Cannot create service " + implementation.getName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create service " + implementation.getName(), e);
		}
	}

	/** Disposes the created services that are disposable. */
	public void disposeAll() {
		for (Object instance : instances.values()) {
			if (instance instanceof com.intellij.openapi.Disposable disposable) {
				disposable.dispose();
			}
		}
		instances.clear();
	}
}

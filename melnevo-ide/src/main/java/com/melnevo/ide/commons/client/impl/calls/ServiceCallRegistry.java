package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Strategy-lookup registry for {@link IServiceCall} implementations.
 *
 * <p>
 * Abstracts away version-specific HTTP API paths. Each service call interface holds
 * implementations ranging from a minimum version onwards; the registry picks
 * the implementation closest to the target Melnevo server version and
 * reports the minimum version required by that interface.
 * </p>
 *
 * @see ServiceCallRegistry.Builder
 */
public final class ServiceCallRegistry {

	private final Map<Class<? extends IServiceCall>, Supplier<? extends IServiceCall>> suppliers;
	private final Map<Class<? extends IServiceCall>, MelnevoVersion> minimumRequiredServerVersions;
	/**
	 * Holds one instance per interface for the registry's lifetime. computeIfAbsent calls each
	 * supplier at most once, even with concurrent lookups.
	 */
	private final Map<Class<? extends IServiceCall>, IServiceCall> cache = new ConcurrentHashMap<>();

	private ServiceCallRegistry(Map<Class<? extends IServiceCall>, Supplier<? extends IServiceCall>> suppliers, Map<Class<? extends IServiceCall>, MelnevoVersion> minimumRequiredServerVersions) {
		// Immutable copies; Map.copyOf also rejects null keys or values.
		this.suppliers = Map.copyOf(Objects.requireNonNull(suppliers));
		this.minimumRequiredServerVersions = Map.copyOf(Objects.requireNonNull(minimumRequiredServerVersions));
	}

	/**
	 * Looks up the {@link IServiceCall} for the given interface and target server
	 * version.
	 *
	 * @param <T>                  the concrete {@link IServiceCall} interface
	 * @param serviceCallInterface the {@link IServiceCall} interface class
	 * @return the service call instance, or empty if no implementation is
	 * registered for the given target version
	 */
	public <T extends IServiceCall> Optional<T> getServiceCall(Class<T> serviceCallInterface) {
		var supplier = suppliers.get(serviceCallInterface);
		if (supplier == null) {
			return Optional.empty();
		}

		// Cache the instantiated service calls
		T serviceCall = serviceCallInterface.cast(cache.computeIfAbsent(serviceCallInterface, unused -> supplier.get()));
		return Optional.of(serviceCall);
	}

	/**
	 * Returns the minimum Melnevo version required by any registered
	 * implementation of the given {@link IServiceCall} interface.
	 *
	 * @param serviceCallInterface the {@link IServiceCall} interface class
	 * @return the minimum required server version, or empty if no implementation
	 * is registered for the given interface
	 */
	public Optional<MelnevoVersion> getMinimumRequiredServerVersion(Class<? extends IServiceCall> serviceCallInterface){
		// Reported even when no implementation was picked, so callers can say which server version
		// they would need.
		return Optional.ofNullable(minimumRequiredServerVersions.get(serviceCallInterface));
	}

	/**
	 * Builder for {@link ServiceCallRegistry}.
	 */
	public static final class Builder {

		private final Map<Class<? extends IServiceCall>, NavigableMap<MelnevoVersion, Supplier<? extends IServiceCall>>> entries = new HashMap<>();

		/** Registers the supplier of the strategy that starts at the given version. */
		public <T extends IServiceCall> Builder register(
				Class<T> serviceCallInterface, MelnevoVersion sinceVersion, Supplier<? extends T> supplier
		) {
			// TreeMap orders entries by MelnevoVersion, so versions must be mutually comparable.
			// A second supplier for the same interface and version throws and leaves the first in
			// place.
			var previous = entries.computeIfAbsent(serviceCallInterface, key -> new TreeMap<>()).putIfAbsent(sinceVersion, supplier);
			if (previous != null) {
				throw new IllegalStateException("A Strategy for " + serviceCallInterface.getName() + " is already registered at version " + sinceVersion);
			}
			return this;
		}

		/**
		 * Registers all strategies of the given map. Convenience that forwards to
		 * {@link #register(Class, MelnevoVersion, Supplier)} and therefore enforces
		 * the same no-duplicate-version contract.
		 *
		 * @param <T>
		 *            the type of the strategy
		 * @param serviceCallInterface
		 *            the common supertype of the strategy versions
		 * @param suppliersByVersion
		 *            the strategies, i.e. the time of introduction and their supplier
		 * @return the builder
		 */
		public <T extends IServiceCall> Builder registerAll(
				Class<T> serviceCallInterface, Map<MelnevoVersion, Supplier<T>> suppliersByVersion
		) {
			for (var entry : suppliersByVersion.entrySet()) {
				// On a duplicate, entries registered before it in this loop stay registered; the
				// order depends on the given map.
				register(serviceCallInterface, entry.getKey(), entry.getValue());
			}
			return this;
		}

		/**
		 * Builds the immutable {@link ServiceCallRegistry} for the given target server
		 * version. For each strategy the {@link Supplier} with the highest version that
		 * is still {@code floor(targetServerVersion)} is picked, i.e. the latest
		 * implementation compatible with the connected server.
		 *
		 * The registry also computes and stores, for each strategy, the minimum
		 * required server version of its {@link IServiceCall} implementations.
		 */
		public ServiceCallRegistry build(MelnevoVersion serverVersion) {
			Map<Class<? extends IServiceCall>, Supplier<? extends IServiceCall>> picked = new HashMap<>();
			Map<Class<? extends IServiceCall>, MelnevoVersion> minimumRequiredServerVersions = new HashMap<>();
			for (var entry : entries.entrySet()) {
				var versions = entry.getValue();
				// Each inner map holds at least one entry, since it is created only by register,
				// which always adds or throws, so firstKey cannot fail.
				minimumRequiredServerVersions.put(entry.getKey(), versions.firstKey());
				// Example: with 6.7 and 8.7 registered, server 9.1 picks 8.7 and 7.2 picks 6.7.
				// Server 6.5 picks none, so getServiceCall returns empty while the minimum version
				// reports 6.7.
				var selected = versions.floorEntry(serverVersion);
				if (selected != null) {
					picked.put(entry.getKey(), selected.getValue());
				}
			}
			return new ServiceCallRegistry(picked, minimumRequiredServerVersions);
		}

	}

}

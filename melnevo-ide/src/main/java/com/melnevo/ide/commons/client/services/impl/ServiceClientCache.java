package com.melnevo.ide.commons.client.services.impl;

import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.MelnevoVersionRange;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.UnsupportedMelnevoServerApiVersionException;
import com.melnevo.ide.commons.client.impl.IAuthorizationProvider;
import com.melnevo.ide.commons.client.impl.MelnevoIdeServiceClient;
import com.melnevo.ide.commons.client.services.IUserAgentStrategy;
import com.melnevo.ide.commons.client.services.UserAgentProduct;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Caches an {@link IIdeServiceClient} per connection until it has not been accessed for five minutes, and closes the
 * clients that are removed from the cache.
 */
public class ServiceClientCache {

	private final IUserAgentStrategy userAgentStrategy;
	private final IAuthorizationProvider authorizationProvider;

	/**
	 * Each get resets the five minutes. Guava evicts during cache operations, not on a timer
	 * thread, so an idle cache may hold expired clients longer.
	 */
	private final LoadingCache<MelnevoConnectionDetails, IIdeServiceClient> serviceClients = CacheBuilder.newBuilder()
			.expireAfterAccess(Duration.ofMinutes(5))
			.removalListener((RemovalNotification<MelnevoConnectionDetails, IIdeServiceClient> notification)
					-> notification.getValue().close())
			.build(new CacheLoader<>() {
				@Override
				public @NonNull IIdeServiceClient load(@NonNull MelnevoConnectionDetails connectionDetails)
						throws NetworkExceptionBase {
					// A failed load is not cached, so the next get for the same details tries
					// again.
					return createServiceClient(connectionDetails);
				}
			});

	public ServiceClientCache(IUserAgentStrategy userAgentStrategy, IAuthorizationProvider authorizationProvider) {
		this.userAgentStrategy = Objects.requireNonNull(userAgentStrategy);
		this.authorizationProvider = Objects.requireNonNull(authorizationProvider);
	}

	/**
	 * Returns a cached {@linkplain IIdeServiceClient service client} for the given {@code connectionDetails}, and
	 * creates it if necessary.
	 *
	 * @throws NetworkExceptionBase if the server version couldn't be retrieved or isn't supported
	 */
	public IIdeServiceClient get(MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase {
		try {
			// Concurrent gets for the same details wait for a single load instead of each creating
			// a client.
			return serviceClients.get(connectionDetails);
		} catch (ExecutionException e) {
			// NetworkExceptionBase is the only checked exception the loader declares. Unchecked
			// ones arrive as UncheckedExecutionException and are not caught here.
			Throwables.throwIfInstanceOf(e.getCause(), NetworkExceptionBase.class);
			throw new AssertionError(e);
		}
	}

	/**
	 * Creates a service client that uses a minimum supported API version to retrieve the current server version,
	 * and a new service client with the retrieved server version.
	 */
	private IIdeServiceClient createServiceClient(MelnevoConnectionDetails connectionDetails)
			throws NetworkExceptionBase {
		String userAgent = getUserAgent();
		// The server version must be known before the real client is built, so probing comes
		// first.
		MelnevoVersion serverVersion = probeServerVersion(connectionDetails, userAgent);

		return new MelnevoIdeServiceClient(connectionDetails, authorizationProvider, userAgent, serverVersion,
				false);
	}

	private String getUserAgent() {
		return userAgentStrategy.getProducts()
				.stream()
				.map(UserAgentProduct::toString)
				.collect(Collectors.joining(" "));
	}

	/**
	 * Probes the server version via a minimum supported API version to be able to properly initialize the service
	 * client.
	 */
	private MelnevoVersion probeServerVersion(MelnevoConnectionDetails connectionDetails, String userAgent)
			throws NetworkExceptionBase {
		// Try-with-resources closes the probe client even when the version is rejected.
		try (MelnevoIdeServiceClient probeClient = new MelnevoIdeServiceClient(connectionDetails,
				authorizationProvider, userAgent, MelnevoIdeServiceClient.MINIMUM_SUPPORTED_SERVER_VERSION,
				false)) {
			MelnevoVersionRange supportedRange = probeClient.getServerSupportedApiVersions();
			// The highest API version the server supports is taken as the version to talk to.
			MelnevoVersion serverVersion = supportedRange.maxInclusive;

			// Reject servers whose newest supported API version is below the minimum that we support
			if (serverVersion.compareTo(MelnevoIdeServiceClient.MINIMUM_SUPPORTED_SERVER_VERSION) < 0) {
				throw new UnsupportedMelnevoServerApiVersionException(
						connectionDetails.getServerCredentials().getServerUrl(), supportedRange);
			}

			return serverVersion;
		}
	}
}

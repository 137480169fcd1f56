/*
 * Keeps one service client per connection details in a Guava loading cache and builds it on the
 * first request. Building probes the server with a client pinned to the minimum supported API
 * version, then creates the real client pinned to the server's highest supported version. Entries
 * not accessed for five minutes are evicted, and the removal listener closes the evicted client.
 * get unwraps loader failures so callers receive the NetworkExceptionBase raised while probing.
 */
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
 * Caches and manages network clients to Melnevo servers.
 */
public class ServiceClientCache {

	private final IUserAgentStrategy userAgentStrategy;
	private final IAuthorizationProvider authorizationProvider;

	/**
	 * Eviction closes the client, so a caller that keeps a returned client after its entry expires
	 * may end up holding a closed client.
	 */
	private final LoadingCache<MelnevoConnectionDetails, IIdeServiceClient> serviceClients = CacheBuilder
			.newBuilder().expireAfterAccess(Duration.ofMinutes(5))
			.removalListener(
					(RemovalNotification<MelnevoConnectionDetails, IIdeServiceClient> notification) -> notification
							.getValue().close()).build(
			new CacheLoader<>() {
				@Override
				public @NonNull IIdeServiceClient load(@NonNull MelnevoConnectionDetails connectionDetails)
						throws NetworkExceptionBase {
					return createServiceClient(connectionDetails);
				}
			});

	public ServiceClientCache(IUserAgentStrategy userAgentStrategy, IAuthorizationProvider authorizationProvider) {
		this.userAgentStrategy = Objects.requireNonNull(userAgentStrategy);
		this.authorizationProvider = Objects.requireNonNull(authorizationProvider);
	}

	/**
	 * Returns a {@link IIdeServiceClient} for the given connection details.
	 *
	 * @throws NetworkExceptionBase
	 * 		if the given {@link MelnevoConnectionDetails} are wrong, or an error has occurred in the server side.
	 */
	public IIdeServiceClient get(MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase {
		try {
			// Concurrent requests for equal connection details share one load, so the server is
			// probed once per cache entry.
			return serviceClients.get(connectionDetails);
		} catch (ExecutionException e) {
			// The loader's only checked exception is NetworkExceptionBase, so that cause is
			// rethrown. Unchecked loader failures arrive as Guava's UncheckedExecutionException
			// and are not caught here.
			Throwables.throwIfInstanceOf(e.getCause(), NetworkExceptionBase.class);
			throw new AssertionError(e); // should not happen
		}
	}

	private IIdeServiceClient createServiceClient(MelnevoConnectionDetails connectionDetails)
			throws NetworkExceptionBase {
		// The user agent is computed once, so the probe and the final client send the same value.
		String userAgent = getUserAgent();
		MelnevoVersion serverVersion = probeServerVersion(connectionDetails, userAgent);
		return new MelnevoIdeServiceClient(connectionDetails, authorizationProvider, userAgent, serverVersion, false);
	}

	private String getUserAgent() {
		// Product strings are joined with single spaces; for example, products rendering as A/1
		// and B/2 give "A/1 B/2".
		return userAgentStrategy.getProducts().stream().map(UserAgentProduct::toString)
				.collect(Collectors.joining(" "));
	}

	/**
	 * Determines the highest supported Melnevo API version of the server of the given connection details.
	 */
	private MelnevoVersion probeServerVersion(MelnevoConnectionDetails connectionDetails, String userAgent)
			throws NetworkExceptionBase {
		// The probe client speaks the minimum supported version so it can query any acceptable
		// server, and try-with-resources closes it whether probing succeeds or throws.
		try (MelnevoIdeServiceClient probeClient = new MelnevoIdeServiceClient(connectionDetails,
					authorizationProvider, userAgent, MelnevoIdeServiceClient.MINIMUM_SUPPORTED_SERVER_VERSION,
					false)) {
			MelnevoVersionRange supportedRange = probeClient.getServerSupportedApiVersions();
			MelnevoVersion serverVersion = supportedRange.maxInclusive;
			// If even the highest version the server offers is below the minimum this client
			// supports, no common version exists and the server is rejected.
			if (serverVersion.compareTo(MelnevoIdeServiceClient.MINIMUM_SUPPORTED_SERVER_VERSION) < 0) {
				throw new UnsupportedMelnevoServerApiVersionException(
						connectionDetails.getServerCredentials().getServerUrl(), supportedRange);
			}
			return serverVersion;
		}
	}
}

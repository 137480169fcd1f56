package com.melnevo.ide.commons.client;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedMap;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.UnsupportedMelnevoServerApiVersionException;
import com.melnevo.ide.commons.client.impl.v253.Melnevo253IdeServerClient;
import com.melnevo.ide.commons.client.impl.v67.Melnevo67IdeServiceClient;
import com.melnevo.ide.commons.client.impl.v71.Melnevo71IdeServiceClient;
import com.melnevo.ide.commons.client.impl.v87.Melnevo87IdeServiceClient;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;

import java.util.NavigableMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory that returns the most compatible {@link IIdeServiceClient} supporting the given version of the Melnevo API.
 */
public class IdeServiceClientFactory {

	private static final Logger LOGGER = LogManager.getLogger(IdeServiceClientFactory.class);

	/**
	 * Creators of the service clients, keyed by the API version they support.
	 */
	private static final NavigableMap<MelnevoVersion, IServiceClientCreator> SERVICE_CLIENT_CREATORS = ImmutableSortedMap.of(
			Melnevo67IdeServiceClient.VERSION, Melnevo67IdeServiceClient::new,
			Melnevo71IdeServiceClient.VERSION, Melnevo71IdeServiceClient::new,
			Melnevo87IdeServiceClient.VERSION, Melnevo87IdeServiceClient::new,
			Melnevo253IdeServerClient.VERSION, Melnevo253IdeServerClient::new
	);

	/**
	 * Melnevo version from which on the {@code Accept} header is kept in the request header.
	 */
	private static final MelnevoVersion MINIMAL_MELNEVO_VERSION_SUPPORTING_ACCEPT_HEADER = new MelnevoVersion(2025,
			5, 0);

	/** The result of creating an {@link IIdeServiceClient}. */
	public static class IdeServiceClientFactoryResult {

		private final IIdeServiceClient client;

		private final MelnevoVersion serverVersion;

		/** Constructor. */
		public IdeServiceClientFactoryResult(IIdeServiceClient client, MelnevoVersion serverVersion) {
			this.client = client;
			this.serverVersion = serverVersion;
		}

		/** Returns the client. */
		public IIdeServiceClient getClient() {
			return client;
		}

		/** Returns the version of the server. */
		public MelnevoVersion getServerVersion() {
			return serverVersion;
		}
	}

	/**
	 * Tries to create the most compatible client for the details given, if necessary by using multiple clients
	 * internally.
	 * <p>
	 * For this, in the first step a compatible client is created which only supports the endpoints required to
	 * determine the correct version. If we determine a more specific version, a second client for that version
	 * is created.
	 */
	public static IdeServiceClientFactoryResult createCompatibleClient(MelnevoConnectionDetails connectionDetails, ImmutableList<String> userAgents) throws NetworkExceptionBase {
		LOGGER.traceEntry((String) null, connectionDetails, userAgents);

		// Create the least compatible client that only supports a minimal set of endpoints to determine the correct
		// service client version.
		IServiceClientCreator leastCompatibleClientCreator = SERVICE_CLIENT_CREATORS.firstEntry().getValue();
		IIdeServiceClient mostCompatibleClient = leastCompatibleClientCreator.create(connectionDetails, userAgents, false, false);

		// Try to find out more specific version
		MelnevoVersionRange serverSupportedApiVersions = mostCompatibleClient.getServerSupportedApiVersions();
		MelnevoVersion serverVersion = serverSupportedApiVersions.maxInclusive;
		MelnevoVersion clientVersion = SERVICE_CLIENT_CREATORS.floorKey(serverVersion);

		if (clientVersion == null) {
			// We cannot deliver a compatible client.
			throw new UnsupportedMelnevoServerApiVersionException(serverSupportedApiVersions);
		}

		IServiceClientCreator clientCreator = SERVICE_CLIENT_CREATORS.get(clientVersion);
		IIdeServiceClient client = clientCreator.create(connectionDetails, userAgents, shouldKeepAcceptHeader(serverVersion), false);

		if (!serverSupportedApiVersions.isInRange(client.getUsedApiVersion())) {
			throw new UnsupportedMelnevoServerApiVersionException(serverSupportedApiVersions);
		}
		return new IdeServiceClientFactoryResult(client, serverVersion);
	}

	private static boolean shouldKeepAcceptHeader(MelnevoVersion serverVersion) {
		return !serverVersion.isLowerThan(MINIMAL_MELNEVO_VERSION_SUPPORTING_ACCEPT_HEADER);
	}
}

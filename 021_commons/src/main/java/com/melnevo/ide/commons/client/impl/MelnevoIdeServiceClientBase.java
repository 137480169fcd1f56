package com.melnevo.ide.commons.client.impl;

import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;

import java.util.function.Function;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.version.Version;

/** Base class for Melnevo service clients from version 6.0 onwards. */
public abstract class MelnevoIdeServiceClientBase implements IIdeServiceClient {

	/** The details of the server to connect to. */
	protected final ServerDetails server;
	/**
	 * Applied again on every getHttpClient call, so no HTTP client instance is shared between
	 * requests.
	 */
	private final Function<ServerDetails, CloseableHttpClient> httpClientConstructor;

	protected MelnevoIdeServiceClientBase(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor,
			ServiceApiInfo serviceApiInfo) throws ServiceCallException {

		Version minSupportedApiVersion = serviceApiInfo.getMinApiVersion();
		Version maxSupportedApiVersion = serviceApiInfo.getMaxApiVersion();
		// Construction fails unless the version this client uses satisfies the server's min and
		// max API versions; the message reports the server's max version.
		if (!getUsedApiVersion().isSatisfied(maxSupportedApiVersion, minSupportedApiVersion)) {
			throw new ServiceCallException(
					String.format("Server version %s is not compatible with the %s service client",
							maxSupportedApiVersion, getUsedApiVersion()));
		}

		this.server = server;
		this.httpClientConstructor = httpClientConstructor;
	}

	/**
	 * Returns the Melnevo API version that should be used for the service client. The version should not exceed the
	 * client implementation version. It may be lowered to support other versions. If it should be lowered, this has to
	 * be made explicit by overriding the method in the subclient and marking it as deprecated.
	 */
	protected abstract Version getUsedApiVersion();

	/**
	 * Builds a new client from the server details on each call, so each request gets its own
	 * instance.
	 */
	protected CloseableHttpClient getHttpClient() {
		return getHttpClient(server);
	}

	/** Builds a new client from the given server details, e.g. with an increased timeout. */
	protected CloseableHttpClient getHttpClient(ServerDetails serverDetails) {
		return httpClientConstructor.apply(serverDetails);
	}
}

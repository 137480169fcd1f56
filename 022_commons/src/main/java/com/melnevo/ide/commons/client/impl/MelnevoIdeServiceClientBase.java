package com.melnevo.ide.commons.client.impl;

import com.google.common.collect.ImmutableList;
import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.RestClientUtils;
import com.melnevo.ide.commons.servers.AuthenticationInfo;

import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.version.Version;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Base for IDE service clients that refuses construction when the server's supported API range
 * excludes the version the subclass uses.
 */
public abstract class MelnevoIdeServiceClientBase implements IIdeServiceClient {

	protected final String serverUrl;
	private final AuthenticationInfo authenticationInfo;
	private final ImmutableList<String> userAgents;

	protected MelnevoIdeServiceClientBase(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents, ServiceApiInfo serviceApiInfo) throws ServiceCallException {
		Version minSupportedApiVersion = serviceApiInfo.getMinApiVersion();
		Version maxSupportedApiVersion = serviceApiInfo.getMaxApiVersion();

		// This runs in the constructor before subclass fields are initialized, so
		// getUsedApiVersion must not depend on instance state. Note the argument order: maximum
		// first, then minimum.
		if (!getUsedApiVersion().isSatisfied(maxSupportedApiVersion, minSupportedApiVersion)) {
			throw new ServiceCallException(
					String.format("Server version %s is not compatible with the %s service client",
							maxSupportedApiVersion, getUsedApiVersion()));
		}
		this.serverUrl = serverUrl;
		this.authenticationInfo = authenticationInfo;
		this.userAgents = userAgents;
	}

	/** Returns the API version this client uses. */
	protected abstract Version getUsedApiVersion();

	/** Creates a Retrofit client using the configured connection details. */
	protected Retrofit getRetrofitClient() {
		return RestClientUtils.createRetrofitClient(serverUrl, authenticationInfo, userAgents);
	}

	/** Throws a {@link ServiceCallException} if the {@code object} is null, returns it otherwise. */
	protected static <T> T ensureNotNull(T object) throws ServiceCallException {
		if (object == null) {
			throw new ServiceCallException("Response body cannot be null");
		}
		return object;
	}

	/** Throws a {@link ServiceCallException} if response is not successful, returns {@code Response.body} otherwise. */
	protected static <T> T ensureResponseIsSuccessful(Response<T> response) throws ServiceCallException {
		if (!response.isSuccessful()) {
			throw new ServiceCallException(RestClientUtils.getRequestUri(response), response.message(), response.code(),
					RestClientUtils.getErrorBodyAsString(response));
		}
		// A successful response can still have a null body, so pass the result through
		// ensureNotNull where a body is required.
		return response.body();
	}

	/**
	 * Throws a {@link ServiceCallException} if the {@code response} is not successful and a
	 * {@link ProjectNotFoundException} if the response code is a 404. Returns {@code Response.body} otherwise.
	 */
	protected static <T> T ensureResponseIsSuccessfulWithProjectNotFoundFor404(Response<T> response,
			String publicProjectId) throws ServiceCallException, ProjectNotFoundException {
		if (!response.isSuccessful()) {
			// A 404 is read as a missing project and is checked before the generic failure so
			// callers can tell the two apart.
			if (response.code() == 404) {
				throw new ProjectNotFoundException(publicProjectId);
			}
			throw new ServiceCallException(RestClientUtils.getRequestUri(response), response.message(), response.code(),
					RestClientUtils.getErrorBodyAsString(response));
		}
		return response.body();
	}

}

package com.melnevo.ide.commons.client.impl;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.MelnevoVersionRange;
import com.melnevo.ide.commons.client.exceptions.ApiExceptionBase;
import com.melnevo.ide.commons.client.exceptions.AuthenticationFailedException;
import com.melnevo.ide.commons.client.exceptions.HttpException;
import com.melnevo.ide.commons.client.exceptions.InvalidMelnevoResponseException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotConfiguredCorrectlyException;
import com.melnevo.ide.commons.client.exceptions.ProxyAuthenticationFailureException;
import com.melnevo.ide.commons.client.exceptions.ProxyHostUnreachableException;
import com.melnevo.ide.commons.client.exceptions.ProxyPortUnreachableException;
import com.melnevo.ide.commons.client.exceptions.MelnevoApiVersionMismatchException;
import com.melnevo.ide.commons.client.exceptions.MelnevoUnreachableException;
import com.melnevo.ide.commons.servers.AuthenticationInfo;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/** Base implementation of an {@link IIdeServiceClient} that handles configuration of the default REST client. */
public abstract class MelnevoIdeServiceClientBase implements IIdeServiceClient {

	/** The URL of the Melnevo server including context root. */
	protected final URI server;

	private final AuthenticationInfo authenticationInfo;

	private final ImmutableList<String> userAgents;

	private final MelnevoVersion serverVersion;

	/**
	 * @param authenticationInfo {@link AuthenticationInfo} to use for authentication.
	 * @param userAgent          to use for communication with the Melnevo instance.
	 */
	protected MelnevoIdeServiceClientBase(
			URI server,
			AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgent,
			MelnevoVersionRange serverSupportedApiVersions
	) throws NetworkExceptionBase {
		MelnevoVersion serverVersion = serverSupportedApiVersions.maxInclusive;
		if (!serverSupportedApiVersions.isInRange(getUsedApiVersion())) {
			throw new MelnevoApiVersionMismatchException(server, serverVersion, getUsedApiVersion());
		}

		this.server = Objects.requireNonNull(server);
		this.authenticationInfo = Objects
				.requireNonNull(authenticationInfo);
		this.userAgents = Objects.requireNonNull(userAgent);
		this.serverVersion = Objects.requireNonNull(serverVersion);
	}

	/**
	 * Returns the exact version of Melnevo's API that the client uses. Has to be {@link
	 * MelnevoVersionRange#isInRange(MelnevoVersion) in range} of the API versions supported by the server.
	 */
	protected abstract MelnevoVersion getUsedApiVersion();

	@Override
	public MelnevoVersion getServerVersion() {
		return serverVersion;
	}

	/** Executes the given request. */
	protected final <A, R> Response<R> request(Class<A> apiClass, Function<A, Call<R>> serviceCall)
			throws NetworkExceptionBase {
		return request(server, serverVersion, authenticationInfo, userAgents, apiClass, serviceCall);
	}

	/**
	 * Executes the given request for a server whose {@link MelnevoVersion} is unknown.
	 */
	protected static <A, R> Response<R> requestForServerWithUnknownVersion(
			URI server,
			AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents,
			Class<A> apiClass,
			Function<A, Call<R>> serviceCall
	) throws NetworkExceptionBase {
		return request(server, null, authenticationInfo, userAgents, apiClass, serviceCall);
	}

	/**
	 * Executes the given request.
	 *
	 * @param server             URL of the Melnevo server including context root.
	 * @param serverVersion      the {@linkplain MelnevoVersion} of the Melnevo instance. Enables version-aware logic in the {@link IIdeServiceClient}. If the Melnevo instance version is unknown, can be {@code null}.
	 * @param authenticationInfo {@link AuthenticationInfo} to use for authentication.
	 * @param userAgents         to use for communication with the Melnevo instance.
	 */
	private static <A, R> Response<R> request(
			URI server,
			@Nullable MelnevoVersion serverVersion,
			AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents,
			Class<A> apiClass,
			Function<A, Call<R>> serviceCall
	) throws NetworkExceptionBase {
		Retrofit client = RestClientUtils.createRetrofitClient(server, serverVersion, authenticationInfo, userAgents);

		try {
			return RestClientUtils.request(client, apiClass, serviceCall);
		} catch (UnknownHostException e) {
			if (authenticationInfo.getProxySettings().isPresent() && authenticationInfo.getProxySettings().get()
					.getProxyServerUrl().getHost().equals(e.getMessage())) {
				URI proxyServerUrl = authenticationInfo.getProxySettings().get().getProxyServerUrl();
				throw new ProxyHostUnreachableException(proxyServerUrl, e);
			} else {
				throw new MelnevoUnreachableException(client.baseUrl().uri(), e);
			}
		} catch (ConnectException e) {
			if (authenticationInfo.getProxySettings().isPresent() && e.getMessage() != null && e.getMessage()
					.startsWith("Failed to connect to") && e.getMessage().endsWith(
					":" + authenticationInfo.getProxySettings().get().getProxyServerUrl().getPort())) {
				URI proxyServerUrl = authenticationInfo.getProxySettings().get().getProxyServerUrl();
				throw new ProxyPortUnreachableException(proxyServerUrl, e);
			} else {
				throw new MelnevoUnreachableException(client.baseUrl().uri(), e);
			}
		} catch (IOException e) {
			if (authenticationInfo.getProxySettings().isPresent() && "Failed to authenticate with proxy"
					.equals(e.getMessage())) {
				URI proxyServerUrl = authenticationInfo.getProxySettings().get().getProxyServerUrl();
				throw new ProxyAuthenticationFailureException(proxyServerUrl, e);
			} else {
				throw new MelnevoUnreachableException(client.baseUrl().uri(), e);
			}
		}
	}

	/**
	 * Ensures that the body of this response is not null and returns the body if so. Guaranteeing non-null bodies for
	 * responses avoids null checks in the caller of API code.
	 */
	protected static <T> T ensureNotNull(T object) throws NetworkExceptionBase {
		if (object == null) {
			throw new InvalidMelnevoResponseException("Body of Melnevo server's response was null");
		}

		return object;
	}

	/** Throws the correct exception for the status of the given response. Returns the body if the response is valid. */
	protected static <T> T ensureResponseIsSuccessful(Response<T> response, URI server) throws NetworkExceptionBase {
		if (!response.isSuccessful()) {
			throwExceptionForErrorCode(response, server);
		}

		return response.body();
	}

	/** Throws the correct exception for the status of the given response. Returns the body if the response is valid. */
	protected <T> T ensureResponseIsSuccessful(Response<T> response) throws NetworkExceptionBase {
		if (!response.isSuccessful()) {
			throwExceptionForErrorCode(response, server);
		}

		return response.body();
	}

	/**
	 * Throws the correct exception for the status of the given response. Returns the body if the response is valid.
	 * Throws the given exception if the response's status code is 404.
	 */
	protected <T, E extends ApiExceptionBase> T ensureResponseIsSuccessfulWithGivenExceptionFor404(
			Response<T> response, E correspondingException
	) throws NetworkExceptionBase, E {
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				throw correspondingException;
			}
			throwExceptionForErrorCode(response, server);
		}

		return response.body();
	}

	/** Throws the correct exception for the status code of the given response. */
	protected static <T> void throwExceptionForErrorCode(Response<T> response, URI server) throws NetworkExceptionBase {
		switch (response.code()) {
		case HttpURLConnection.HTTP_UNAUTHORIZED:
		case HttpURLConnection.HTTP_FORBIDDEN:
			throw new AuthenticationFailedException(server, response.code());
		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			throw new ProjectNotConfiguredCorrectlyException(server);
		default:
			throw new HttpException(
					RestClientUtils.getRequestUri(response), response.message(), response.code(),
					RestClientUtils.getErrorBodyAsString(response)
			);
		}
	}
}

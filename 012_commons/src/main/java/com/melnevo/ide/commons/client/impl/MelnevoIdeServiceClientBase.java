package com.melnevo.ide.commons.client.impl;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.RestClientUtils;
import com.melnevo.ide.commons.client.exceptions.ApiExceptionBase;
import com.melnevo.ide.commons.client.exceptions.AuthenticationFailedException;
import com.melnevo.ide.commons.client.exceptions.HttpException;
import com.melnevo.ide.commons.client.exceptions.InvalidMelnevoResponseException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotConfiguredCorrectlyException;
import com.melnevo.ide.commons.client.exceptions.MelnevoApiVersionMismatchException;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.util.MelnevoVersion;
import com.melnevo.ide.commons.util.MelnevoVersionRange;

import java.net.URI;
import java.util.function.Function;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Base class for implementations of {@link IIdeServiceClient} for different Melnevo versions.
 */
public abstract class MelnevoIdeServiceClientBase implements IIdeServiceClient {

	/**
	 * All fields are final and set only after the API version check in the constructor has passed.
	 */
	protected final String serverUrl;
	private final AuthenticationInfo authenticationInfo;
	private final ImmutableList<String> userAgents;
	private final MelnevoVersion serverVersion;

	/**
	 * The version check runs before any field is assigned, so an instance exists only when the
	 * server's supported range contains this client's API version.
	 */
	protected MelnevoIdeServiceClientBase(String serverUrl, AuthenticationInfo authenticationInfo, ImmutableList<String> userAgents,
			MelnevoVersionRange serverSupportedApiVersions)
			throws NetworkExceptionBase {
		// The upper bound of the supported range is what getServerVersion reports and what the
		// mismatch exception names.
		MelnevoVersion serverVersion = serverSupportedApiVersions.maxInclusive;
		// getUsedApiVersion is called from the constructor, so subclass implementations must not
		// rely on subclass fields, which are not initialized yet.
		if (!serverSupportedApiVersions.isInRange(getUsedApiVersion())) {
			throw new MelnevoApiVersionMismatchException(URI.create(serverUrl), serverVersion, getUsedApiVersion());
		}

		this.serverUrl = serverUrl;
		this.authenticationInfo = authenticationInfo;
		this.userAgents = userAgents;
		this.serverVersion = serverVersion;
	}

	/** Returns the API version used by this client. */
	protected abstract MelnevoVersion getUsedApiVersion();

	@Override
	public MelnevoVersion getServerVersion() {
		return serverVersion;
	}

	/**
	 * Creates a retrofit client using {@link RestClientUtils#createRetrofitClient(String, AuthenticationInfo,
	 * ImmutableList)} and requests the given  endpoint using {@link RestClientUtils#request(Retrofit, Class, Function)}
	 */
	protected final <A, R> Response<R> request(Class<A> apiClass, Function<A, Call<R>> serviceCall)
			throws NetworkExceptionBase {
		return request(serverUrl, authenticationInfo, userAgents, apiClass, serviceCall);
	}

	/**
	 * Similar to {@link #request(Class, Function)} with explicit required server URL and authentication information.
	 */
	protected static <A, R> Response<R> request(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents, Class<A> apiClass, Function<A, Call<R>> serviceCall)
			throws NetworkExceptionBase {
		// A new Retrofit client is built for every call; nothing is reused between requests.
		Retrofit client = RestClientUtils.createRetrofitClient(serverUrl, authenticationInfo, userAgents);
		return RestClientUtils.request(client, apiClass, serviceCall);
	}


	/**
	 * Throws NetworkExceptionBase if {@code object} is null
	 *
	 * @param object
	 * 		The object to test.
	 * @return object if it is not null.
	 */
	protected static <T> T ensureNotNull(T object) throws NetworkExceptionBase {
		// A missing body is reported as an invalid server response instead of handing null to the
		// caller.
		if (object == null) {
			throw new InvalidMelnevoResponseException("Body of Melnevo server's response was null");
		}
		return object;
	}

	/**
	 * Ensures {@code response} is successful, otherwise throws a {@link NetworkExceptionBase}.
	 *
	 * @param response
	 * 		The response to test.
	 * @return the response's body if successful.
	 */
	protected static <T> T ensureResponseIsSuccessful(Response<T> response, String serverUrl)
			throws NetworkExceptionBase {
		// throwExceptionForErrorCode always throws, so the body is returned only for successful
		// responses. That body can still be null.
		if (!response.isSuccessful()) {
			throwExceptionForErrorCode(response, serverUrl);
		}
		return response.body();
	}

	/**
	 * Ensures {@code response} is successful, otherwise throws a {@link NetworkExceptionBase}.
	 *
	 * @param response
	 * 		The response to test.
	 * @return the response's body if successful.
	 */
	protected <T> T ensureResponseIsSuccessful(Response<T> response) throws NetworkExceptionBase {
		if (!response.isSuccessful()) {
			throwExceptionForErrorCode(response, serverUrl);
		}
		return response.body();
	}

	/**
	 * Ensures {@code response} is successful, otherwise throws a corresponding {@link NetworkExceptionBase}
	 * ({@code correspondingException} if the returned status code was 404.
	 *
	 * @param response
	 * 		The response to test.
	 * @return the response's body if successful.
	 */
	protected <T, E extends ApiExceptionBase> T ensureResponseIsSuccessfulWithGivenExceptionFor404(Response<T> response,
			E correspondingException) throws NetworkExceptionBase, E {
		if (!response.isSuccessful()) {
			// Only 404 maps to the caller's exception. That exception is built before the outcome
			// is known and is thrown unchanged.
			if (response.code() == 404) {
				throw correspondingException;
			} else {
				throwExceptionForErrorCode(response, serverUrl);
			}
		}
		return response.body();
	}

	/**
	 * Error code specific exception-throwing logic. Throws the most corresponding {@link ApiExceptionBase} for given
	 * status code.
	 *
	 * @param response
	 * 		The response triggering exception
	 * @throws NetworkExceptionBase
	 * 		An appropriate exception representing the error.
	 */
	protected static <T> void throwExceptionForErrorCode(Response<T> response, String serverUrl)
			throws NetworkExceptionBase {
		// URI.create throws an unchecked IllegalArgumentException for a malformed serverUrl,
		// outside the declared NetworkExceptionBase.
		URI serverUri = URI.create(serverUrl);
		switch (response.code()) {
		// 401 and 403 are both reported as an authentication failure with the actual code.
		case 401:
		case 403:
			throw new AuthenticationFailedException(serverUri, response.code());
		case 500:
			// The Melnevo server currently responds with status code 500 in case the project is not
			// configured correctly.
			throw new ProjectNotConfiguredCorrectlyException(serverUri);
		// Every other failing code, including other 4xx and 5xx, carries the request URI, message,
		// code and error body.
		default:
			throw new HttpException(RestClientUtils.getRequestUri(response), response.message(), response.code(),
					RestClientUtils.getErrorBodyAsString(response));
		}
	}

}

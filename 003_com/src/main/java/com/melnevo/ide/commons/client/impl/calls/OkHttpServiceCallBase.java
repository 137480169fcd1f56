package com.melnevo.ide.commons.client.impl.calls;

import com.google.common.primitives.Ints;
import com.melnevo.ide.commons.client.exceptions.AuthenticationFailedException;
import com.melnevo.ide.commons.client.exceptions.HttpException;
import com.melnevo.ide.commons.client.exceptions.InvalidMelnevoResponseException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotConfiguredCorrectlyException;
import com.melnevo.ide.commons.client.exceptions.MelnevoUnreachableException;
import com.melnevo.ide.commons.util.JsonUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tools.jackson.core.JacksonException;

/**
 * Base class for {@link IServiceCall}s that use (a shared) {@link OkHttpClient}
 * and target an endpoint on a configured Melnevo instance.
 */
abstract class OkHttpServiceCallBase implements IServiceCall {

	protected static final MediaType APPLICATION_JSON = MediaType.get("application/json");
	protected static final MediaType TEXT_PLAIN = MediaType.get("text/plain");

	private final OkHttpClient client;
	private final HttpUrl serverUrl;

	protected OkHttpServiceCallBase(OkHttpClient client, URI serverUrl) {
		this.client = Objects.requireNonNull(client);
		// Both arguments are null-checked here, so a missing client or URL fails at construction
		// rather than on the first call.
		this.serverUrl = HttpUrl.get(Objects.requireNonNull(serverUrl));
	}

	/** Returns the base {@link URI} this service call operates on. */
	protected final URI getServerUrl() {
		return serverUrl.uri();
	}

	/**
	 * Returns an {@link HttpUrl.Builder} prepopulated with {@code /api/<apiVersion>/} for the configured base URL.
	 */
	protected final HttpUrl.Builder api(String apiVersion) {
		return serverUrl.newBuilder().addPathSegments("api").addPathSegment(apiVersion);
	}

	/** Returns an {@link HttpUrl.Builder} prepopulated with {@code /api/} for the configured base URL. */
	protected final HttpUrl.Builder apiUnversioned() {
		return serverUrl.newBuilder().addPathSegments("api");
	}

	/** Returns a GET {@link Request.Builder} that accepts {@code acceptedMediaType}. */
	protected final Request.Builder httpGetRequest(HttpUrl url, MediaType acceptedMediaType) {
		return accepting(acceptedMediaType, new Request.Builder().url(url).get());
	}

	/** Returns a POST {@link Request.Builder} with the given body that accepts {@code acceptedMediaType}. */
	protected final Request.Builder httpPostRequest(HttpUrl url, RequestBody body, MediaType acceptedMediaType) {
		return accepting(acceptedMediaType, new Request.Builder().url(url).post(body));
	}

	/** Returns a POST {@link Request.Builder} with an empty body that accepts {@code acceptedMediaType}. */
	protected final Request.Builder httpPostRequest(HttpUrl url, MediaType acceptedMediaType) {
		// OkHttp requires a body for POST, so a zero-length body is sent instead of none.
		return accepting(acceptedMediaType, new Request.Builder().url(url).post(EMPTY_BODY));
	}

	/**
	 * Returns a PUT {@link Request.Builder} with the given body that asks Melnevo to return no body
	 * ({@code Prefer: response=minimal}).
	 */
	protected final Request.Builder httpPutRequest(HttpUrl url, RequestBody body) {
		return preferringNoBody(new Request.Builder().url(url).put(body));
	}

	/** Returns a PUT {@link Request.Builder} with the given body that accepts {@code acceptedMediaType}. */
	protected final Request.Builder httpPutRequest(HttpUrl url, RequestBody body, MediaType acceptedMediaType) {
		return accepting(acceptedMediaType, new Request.Builder().url(url).put(body));
	}

	/** Returns a DELETE {@link Request.Builder} that asks Melnevo to return no body. */
	protected final Request.Builder httpDeleteRequest(HttpUrl url) {
		return preferringNoBody(new Request.Builder().url(url).delete());
	}

	/** Asks Melnevo to return no response body ({@code Prefer: response=minimal}). */
	private static Request.Builder preferringNoBody(Request.Builder request) {
		// header() replaces any earlier value of the same name instead of adding a second one.
		return request.header("Prefer", "response=minimal");
	}

	private static Request.Builder accepting(MediaType acceptedMediaType, Request.Builder request) {
		return request.header("Accept", acceptedMediaType.toString());
	}

	/**
	 * Executes the {@code request} and returns the response if it is {@linkplain Response#isSuccessful() successful} or
	 * if its status code is in {@code allowedNonSuccessCodes}. If the response is non-successful, this method throws
	 * the corresponding {@link NetworkExceptionBase} and closes the response body.
	 */
	protected final Response execute(Request request, int... allowedNonSuccessCodes) throws NetworkExceptionBase {
		Response response;
		try {
			response = client.newCall(request).execute();
		} catch (WrappedNetworkIOException e) {
			throw e.unwrap();
		} catch (IOException e) {
			// Any other I/O failure, such as a refused connection or a timeout, is reported as the
			// server being unreachable.
			throw new MelnevoUnreachableException(getServerUrl(), e);
		}

		// Codes in allowedNonSuccessCodes are returned to the caller like successes. The caller
		// must then check the code and close the response.
		if (!response.isSuccessful() && !Ints.contains(allowedNonSuccessCodes, response.code())) {
			try {
				// 401 and 403 mean failed authentication, and 500 is reported as a misconfigured
				// project. Any other code becomes an HttpException carrying the body text, if
				// readable.
				throw switch (response.code()) {
					case 401, 403 -> new AuthenticationFailedException(getServerUrl(), response.code());
					case 500 -> new ProjectNotConfiguredCorrectlyException(getServerUrl());
					default -> new HttpException(getServerUrl(), request.url().uri(), response.message(),
							response.code(), parsePlainTextResponseQuietly(response));
				};
			} finally {
				// Every error path closes the response, so its connection is released. Returned
				// responses stay open.
				response.close();
			}
		}

		// The caller owns the response and must close it. The parse methods do this by closing the
		// body.
		return response;
	}

	/**
	 * Yields null for a missing or unreadable body, so that building the error never fails on the
	 * body itself.
	 */
	private String parsePlainTextResponseQuietly(Response response) {
		try {
			return parsePlainTextResponse(response);
		} catch (InvalidMelnevoResponseException e) {
			return null;
		}
	}

	/**
	 * Deserializes the (JSON) response body into an instance of {@code responseType}. This method must only be called
	 * for successful responses as there is usually a different response body on failure.
	 */
	protected final <R> R parseJsonResponse(Response response, Class<R> responseType)
			throws InvalidMelnevoResponseException {
		// The body is closed even when parsing fails, so it cannot be read a second time.
		try (ResponseBody body = response.body()) {
			if (body == null) {
				throw new InvalidMelnevoResponseException(getServerUrl(), "Response body is empty");
			}
			return JsonUtils.LENIENT_MAPPER.readValue(body.byteStream(), responseType);
		} catch (JacksonException e) {
			throw new InvalidMelnevoResponseException(getServerUrl(), "Response body cannot be parsed", e);
		}
	}

	/** Reads the (plain-text) response body. */
	protected final String parsePlainTextResponse(Response response) throws InvalidMelnevoResponseException {
		try (ResponseBody body = response.body()) {
			if (body == null) {
				throw new InvalidMelnevoResponseException(getServerUrl(), "Response body is empty");
			}
			// Reads the whole body into memory, decoded with the Content-Type charset or UTF-8.
			return body.string();
		} catch (IOException e) {
			throw new InvalidMelnevoResponseException(getServerUrl(), "Response body cannot be parsed", e);
		}
	}

	/** Serializes {@code dto} into a JSON POST/PUT body. */
	protected static RequestBody jsonRequestBody(Object dto) {
		try {
			return RequestBody.create(JsonUtils.LENIENT_MAPPER.writeValueAsBytes(dto), APPLICATION_JSON);
		} catch (JacksonException e) {
			// A DTO that cannot be serialized is a programming error, not a network failure, so it
			// is unchecked.
			throw new IllegalStateException("Failed to serialize request body to JSON: " + dto, e);
		}
	}

	/**
	 * Zero bytes with no content type.
	 */
	private static final RequestBody EMPTY_BODY = RequestBody.create(new byte[0]);
}

package com.melnevo.ide.commons.client.impl.calls;

import com.fasterxml.jackson.core.JacksonException;
import com.google.common.primitives.Ints;
import com.melnevo.ide.commons.client.exceptions.AuthenticationFailedException;
import com.melnevo.ide.commons.client.exceptions.HttpException;
import com.melnevo.ide.commons.client.exceptions.InvalidMelnevoResponseException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotConfiguredCorrectlyException;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.MelnevoUnreachableException;
import com.melnevo.ide.commons.util.JsonUtils;
import com.melnevo.ide.commons.util.function.ICheckedFunction;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base class for {@link IServiceCall}s that build on OkHttp.
 */
abstract class OkHttpServiceCallBase implements IServiceCall {

	/**
	 * A JSON content type.
	 */
	protected static final MediaType APPLICATION_JSON = MediaType.get("application/json");

	/**
	 * A plain text content type.
	 */
	protected static final MediaType TEXT_PLAIN = MediaType.get("text/plain");

	/**
	 * A reusable, empty body for POST requests that intentionally send no body.
	 */
	private static final RequestBody EMPTY_BODY = RequestBody.create(new byte[0]);

	private final OkHttpClient client;
	private final HttpUrl serverUrl;

	/**
	 * Both arguments must be non-null. HttpUrl.get rejects a URI that is not an http or https URL
	 * with an IllegalArgumentException, so a bad server URL fails here rather than on the first
	 * call.
	 */
	protected OkHttpServiceCallBase(OkHttpClient client, URI serverUrl) {
		this.client = Objects.requireNonNull(client);
		this.serverUrl = HttpUrl.get(Objects.requireNonNull(serverUrl));
	}

	/**
	 * Returns the Melnevo server URL to address server API endpoints.
	 */
	protected final URI getServerUrl() {
		return serverUrl.uri();
	}

	/**
	 * Returns the base URL for the given {@code version} of Melnevo's versioned HTTP API, typically
	 * {@code <serverUrl>/api/<version>}.
	 */
	protected final HttpUrl.Builder api(String version) {
		return serverUrl.newBuilder().addPathSegments("api").addPathSegment(version);
	}

	/**
	 * Returns the base URL for Melnevo's unversioned HTTP API, typically {@code <serverUrl>/api}.
	 */
	protected final HttpUrl.Builder apiUnversioned() {
		return serverUrl.newBuilder().addPathSegments("api");
	}

	/** Builds a GET request to access the given {@code url} that states to {@code accept} as its media type. */
	protected final Request.Builder httpGetRequest(HttpUrl url, MediaType accept) {
		return accepting(accept, new Request.Builder().url(url).get());
	}

	/** Builds a POST request to the given {@code url} that states to accept {@code mediaType}. */
	protected final Request.Builder httpPostRequest(HttpUrl url, RequestBody body, MediaType mediaType) {
		return accepting(mediaType, new Request.Builder().url(url).post(body));
	}

	/** Builds a bodyless POST request to the given {@code url} that states to accept {@code mediaType}. */
	protected final Request.Builder httpPostRequest(HttpUrl url, MediaType mediaType) {
		// OkHttp refuses a POST without a body, so a shared zero-length body stands in. It can be
		// reused because it holds no state.
		return accepting(mediaType, new Request.Builder().url(url).post(EMPTY_BODY));
	}

	/**
	 * Builds a PUT request to the given {@code url} with the given {@code body}. The server is asked to prefer a
	 * minimal response.
	 */
	protected final Request.Builder httpPutRequest(HttpUrl url, RequestBody body) {
		return preferringNoBody(new Request.Builder().url(url).put(body));
	}

	/**
	 * Builds a PUT request to the given {@code url} with the given {@code body} that states to accept
	 * {@code mediaType}.
	 */
	protected final Request.Builder httpPutRequest(HttpUrl url, RequestBody body, MediaType mediaType) {
		return accepting(mediaType, new Request.Builder().url(url).put(body));
	}

	/** Builds a DELETE request to the given {@code url}. The server is asked to prefer a minimal response. */
	protected final Request.Builder httpDeleteRequest(HttpUrl url) {
		return preferringNoBody(new Request.Builder().url(url).delete());
	}

	private static Request.Builder preferringNoBody(Request.Builder request) {
		// Used for PUT and DELETE without an Accept type, where the caller only cares about the
		// status code.
		return request.header("Prefer", "response=minimal");
	}

	private static Request.Builder accepting(MediaType accept, Request.Builder request) {
		// header() replaces any Accept value already set on the builder instead of adding a second
		// one.
		return request.header("Accept", accept.toString());
	}

	/**
	 * Executes the given HTTP {@code request}, assuming that any <em>additional</em> response code contained in
	 * {@code allowedNonSuccessCodes} is acceptable.
	 *
	 * @return the (successful) HTTP response. The caller must close it.
	 * @throws AuthenticationFailedException if the server denied access, e.g. due to an invalid username or password
	 *                                       or missing read access for the account.
	 * @throws HttpException                 if the server did not indicate success and
	 *                                       {@code allowedNonSuccessCodes} does not tell otherwise.
	 * @throws NetworkExceptionBase          if the request failed for another reason, e.g. the server is
	 *                                       unreachable.
	 */
	protected final Response execute(Request request, int... allowedNonSuccessCodes) throws NetworkExceptionBase {
		Response response;
		try {
			// The catch order matters. The wrapped network exception is rethrown as its original
			// type, and any other I/O failure is reported as an unreachable server.
			response = client.newCall(request).execute();
		} catch (WrappedNetworkIOException e) {
			throw e.unwrap();
		} catch (IOException e) {
			throw new MelnevoUnreachableException(getServerUrl(), e);
		}

		// isSuccessful means 2xx. A listed non-2xx code is returned to the caller still open, like
		// a success.
		if (!response.isSuccessful() && !Ints.contains(allowedNonSuccessCodes, response.code())) {
			try {
				// The switch is fully evaluated before the finally block runs, so the default
				// branch reads the error body before the response is closed.
				throw switch (response.code()) {
					case HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN ->
							new AuthenticationFailedException(getServerUrl(), response.code(),
									joinFieldLines(response.headers("WWW-Authenticate")));
					case HttpURLConnection.HTTP_INTERNAL_ERROR ->
					// An internal server error is reported as a project that is not configured correctly
							new ProjectNotConfiguredCorrectlyException(getServerUrl());
					default ->
							new HttpException(getServerUrl(), request.url().uri(), response.message(),
									response.code(), parsePlainTextResponseQuietly(response));
				};
			} finally {
				// The caller never receives a failed response, so it must be closed here.
				response.close();
			}
		}
		return response;
	}

	/**
	 * Executes the given HTTP {@code request} that targets a Melnevo <em>project</em> and returns the result of
	 * {@code then}. This additionally verifies that the project is known/configured on the accessed server and throws
	 * an exception if not.
	 *
	 * @return the result of {@code then}. Any response associated with the result must no longer be used.
	 * @throws ProjectNotFoundException if Melnevo's configuration does not contain the project with the given
	 *                                  {@code publicProjectId}
	 * @throws NetworkExceptionBase     if there were further errors reported by Melnevo that originate from
	 *                                  {@link #execute(Request, int...)}
	 */
	protected final <R> R executeForProject(Request request, String publicProjectId,
			ICheckedFunction<Response, R, NetworkExceptionBase> then) throws NetworkExceptionBase, ProjectNotFoundException {
		// 404 is let through so it can become ProjectNotFoundException. The response is closed
		// when then returns, so the result must not keep the response or its body for later
		// reading.
		try (var response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
			if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new ProjectNotFoundException(publicProjectId);
			}
			return then.apply(response);
		}
	}

	/**
	 * Returns null when the header is absent. Several header lines are joined, e.g. ["Basic
	 * realm=a", "Bearer"] gives "Basic realm=a, Bearer".
	 */
	private static @Nullable String joinFieldLines(List<String> fieldLines) {
		if (fieldLines.isEmpty()) {
			return null;
		}
		return String.join(", ", fieldLines);
	}

	/**
	 * Returns null if the error body is missing or unreadable, so the HttpException is still
	 * thrown.
	 */
	private String parsePlainTextResponseQuietly(Response response) {
		try {
			return parsePlainTextResponse(response);
		} catch (InvalidMelnevoResponseException ignore) {
			return null; // best efforts: error responses may not necessarily have a plain-text body
		}
	}

	/**
	 * Parses an HTTP {@code response} as the JSON representation of the given {@code type}.
	 *
	 * @throws InvalidMelnevoResponseException if the response's body cannot be parsed as the given {@code type}.
	 *                                           details are included in the exception message.
	 */
	protected final <R> R parseJsonResponse(Response response, Class<R> type)
			throws InvalidMelnevoResponseException {
		// The body is closed after parsing, so a response can be parsed only once.
		try (var body = response.body()) {
			if (body == null) {
				throw new InvalidMelnevoResponseException(getServerUrl(), "Response body is empty");
			}

			return JsonUtils.LENIENT_MAPPER.readValue(body.byteStream(), type);
		} catch (IOException e) {
			throw new InvalidMelnevoResponseException(getServerUrl(), "Response body cannot be parsed", e);
		}
	}

	/**
	 * Parses an HTTP {@code response} as plain text.
	 *
	 * @throws InvalidMelnevoResponseException if the response's body is missing or cannot be read. Details are
	 *                                           included in the exception message.
	 */
	protected final String parsePlainTextResponse(Response response) throws InvalidMelnevoResponseException {
		try (var body = response.body()) {
			if (body == null) {
				throw new InvalidMelnevoResponseException(getServerUrl(), "Response body is empty");
			}

			// Reads the whole body into memory. It is decoded with the Content-Type charset, or
			// UTF-8 if none is given.
			return body.string();
		} catch (IOException e) {
			throw new InvalidMelnevoResponseException(getServerUrl(), "Response body cannot be parsed", e);
		}
	}

	/** Renders the given {@code dto} as a {@link #APPLICATION_JSON JSON} request body. */
	protected static RequestBody jsonRequestBody(Object dto) {
		try {
			return RequestBody.create(JsonUtils.LENIENT_MAPPER.writeValueAsBytes(dto), APPLICATION_JSON);
		} catch (JacksonException e) {
			// a DTO that cannot be serialized is a programmer's error
			throw new IllegalStateException("Failed to serialize request body to JSON: " + dto, e);
		}
	}
}

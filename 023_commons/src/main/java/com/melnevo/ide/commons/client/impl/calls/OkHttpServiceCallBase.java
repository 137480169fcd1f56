package com.melnevo.ide.commons.client.impl.calls;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import com.fasterxml.jackson.core.JsonProcessingException;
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
import okhttp3.Request.Builder;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Base class for all network operations that interact with Melnevo's API.
 */
abstract class OkHttpServiceCallBase implements IServiceCall {

	protected static final MediaType APPLICATION_JSON = MediaType.get("application/json");
	protected static final MediaType TEXT_PLAIN = MediaType.get("text/plain");
	/**
	 * Shared zero-length body for bodiless POSTs, since OkHttp rejects a POST without a body.
	 */
	private static final RequestBody EMPTY_BODY = RequestBody.create(new byte[0]);

	private final OkHttpClient client;
	private final HttpUrl serverUrl;

	protected OkHttpServiceCallBase(OkHttpClient client, URI serverUrl) {
		this.client = Objects.requireNonNull(client);
		// HttpUrl.get throws IllegalArgumentException for URIs that are not http or https, so a
		// bad server URL fails at construction.
		this.serverUrl = HttpUrl.get(Objects.requireNonNull(serverUrl));
	}

	protected final URI getServerUrl() {
		return serverUrl.uri();
	}

	protected final HttpUrl.Builder api(String apiVersion) {
		return serverUrl.newBuilder().addPathSegments("api").addPathSegment(apiVersion);
	}

	protected final HttpUrl.Builder apiUnversioned() {
		return serverUrl.newBuilder().addPathSegments("api");
	}

	protected final Builder httpGetRequest(HttpUrl url, MediaType accept) {
		return accepting(accept, new Request.Builder().url(url).get());
	}

	protected final Builder httpPostRequest(HttpUrl url, RequestBody body, MediaType accept) {
		return accepting(accept, new Request.Builder().url(url).post(body));
	}

	protected final Builder httpPostRequest(HttpUrl url, MediaType accept) {
		return accepting(accept, new Request.Builder().url(url).post(EMPTY_BODY));
	}

	protected final Builder httpPutRequest(HttpUrl url, RequestBody body) {
		return preferringNoBody(new Request.Builder().url(url).put(body));
	}

	protected final Builder httpPutRequest(HttpUrl url, RequestBody body, MediaType accept) {
		return accepting(accept, new Request.Builder().url(url).put(body));
	}

	protected final Builder httpDeleteRequest(HttpUrl url) {
		return preferringNoBody(new Request.Builder().url(url).delete());
	}

	private static Builder preferringNoBody(Builder request) {
		// Used where no Accept type is given, asking the server to omit a response body.
		return request.header("Prefer", "response=minimal");
	}

	private static Builder accepting(MediaType accept, Builder request) {
		return request.header("Accept", accept.toString());
	}

	/**
	 * Executes the given {@link Request request}. When the response is not
	 * {@link Response#isSuccessful() successful}, an appropriate
	 * {@link NetworkExceptionBase} is thrown based on the
	 * {@link Response#code() HTTP status}.
	 * <ul>
	 * <li>{@code 401} and {@code 403} responses result in an
	 * {@link AuthenticationFailedException}</li>
	 * <li>{@code 500} results in a
	 * {@link ProjectNotConfiguredCorrectlyException}</li>
	 * <li>other unsuccessful responses results in a {@link HttpException}</li>
	 * </ul>
	 * <p>
	 * Any HTTP status codes passed as {@code allowedNonSuccessCodes} will not
	 * result in an exception being thrown, allowing callers to handle that
	 * specific status by themselves.
	 * </p>
	 *
	 * @return the HTTP {@link Response}
	 */
	protected final Response execute(Request request, int... allowedNonSuccessCodes) throws NetworkExceptionBase {
		Response response;
		try {
			// WrappedNetworkIOException must be caught before IOException because it is a
			// subclass. OkHttp's execute only lets IOExceptions out, so a NetworkExceptionBase
			// raised inside the call arrives wrapped and is rethrown here as itself.
			response = client.newCall(request).execute();
		} catch (WrappedNetworkIOException e) {
			throw e.unwrap();
		} catch (IOException e) {
			throw new MelnevoUnreachableException(getServerUrl(), e);
		}
		// Returned responses are still open, and the caller must close them, including allowed
		// error codes.
		if (response.isSuccessful() || Ints.contains(allowedNonSuccessCodes, response.code())) {
			return response;
		}
		try {
			// The response is not handed out on this path, so finally closes it after the
			// exception is built.
			throw switch (response.code()) {
			case HTTP_UNAUTHORIZED, HTTP_FORBIDDEN ->
					new AuthenticationFailedException(getServerUrl(), response.code());
			case HTTP_INTERNAL_ERROR -> new ProjectNotConfiguredCorrectlyException(getServerUrl());
			// The body is read into the exception before finally closes the response.
			default -> new HttpException(getServerUrl(), request.url().uri(), response.message(),
					response.code(), parsePlainTextResponseQuietly(response));
			};
		} finally {
			response.close();
		}
	}

	/**
	 * A failure to read the error body must not hide the HTTP error itself, so the exception just
	 * gets a null body text.
	 */
	private String parsePlainTextResponseQuietly(Response response) {
		try {
			return parsePlainTextResponse(response);
		} catch (InvalidMelnevoResponseException e) {
			return null;
		}
	}

	/**
	 * Parses the {@link Response}'s body as a JSON object.
	 */
	protected final <R> R parseJsonResponse(
			Response response, Class<R> dtoClass
	) throws InvalidMelnevoResponseException {
		// Closing the body consumes the response. A body can be read only once, so each response
		// is parsed at most once.
		try (var body = response.body()) {
			if (body == null) {
				throw new InvalidMelnevoResponseException(getServerUrl(), "Response body is empty");
			}
			return JsonUtils.LENIENT_MAPPER.readValue(body.byteStream(), dtoClass);
		} catch (IOException e) {
			throw new InvalidMelnevoResponseException(getServerUrl(), "Response body cannot be parsed", e);
		}
	}

	/**
	 * Parses the {@link Response}'s body as a plain text string.
	 */
	protected final String parsePlainTextResponse(Response response) throws InvalidMelnevoResponseException {
		try (var body = response.body()) {
			if (body == null) {
				throw new InvalidMelnevoResponseException(getServerUrl(), "Response body is empty");
			}
			return body.string();
		} catch (IOException e) {
			throw new InvalidMelnevoResponseException(getServerUrl(), "Response body cannot be parsed", e);
		}
	}

	/**
	 * Serializes a POJO as a JSON request body.
	 */
	protected static RequestBody jsonRequestBody(Object dto) {
		try {
			return RequestBody.create(JsonUtils.LENIENT_MAPPER.writeValueAsBytes(dto), APPLICATION_JSON);
		} catch (JsonProcessingException e) {
			// Serialization failure is reported unchecked, as it stems from the DTO, not the
			// network.
			throw new IllegalStateException("Failed to serialize request body to JSON: " + dto, e);
		}
	}

}

// Stand-in for the maker's library interface org.solmerio.engine.service.shared.client.ServiceClientCallable (not
// served by any registry): only the members this project calls.
package org.solmerio.engine.service.shared.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/** One service call, run with an HTTP client. */
@FunctionalInterface
public interface ServiceClientCallable<T> {

	/** Runs the call. */
	T call(CloseableHttpClient client) throws IOException, ServiceCallException;

	/**
	 * Runs the call with the given client and closes the client afterwards.
	 *
	 * @throws ServiceCallException if the call fails, including I/O errors
	 */
	static <T> T withHttpClient(CloseableHttpClient client, ServiceClientCallable<T> callable)
			throws ServiceCallException {
		try (client) {
			return callable.call(client);
		} catch (IOException e) {
			throw new ServiceCallException("Service call failed: " + e.getMessage(), e);
		}
	}

	/** A GET of the URL, reading the answer with the given format. */
	static <T> ServiceClientCallable<T> get(IDeserializationFormat<T> resultFormat, String url) {
		return client -> execute(client, new HttpGet(url), resultFormat);
	}

	/** A PUT of the body to the URL, reading the answer with the given format. */
	static <B, T> ServiceClientCallable<T> put(ISerializationFormat<B> bodyFormat, B body,
			IDeserializationFormat<T> resultFormat, String url) {
		return client -> execute(client, withBody(new HttpPut(url), bodyFormat, body), resultFormat);
	}

	/** A POST of the body to the URL, reading the answer with the given format. */
	static <B, T> ServiceClientCallable<T> post(ISerializationFormat<B> bodyFormat, B body,
			IDeserializationFormat<T> resultFormat, String url) {
		return client -> execute(client, withBody(new HttpPost(url), bodyFormat, body), resultFormat);
	}

	/** Sets the serialized body on the request. */
	private static <B> HttpUriRequest withBody(HttpEntityEnclosingRequestBase request, ISerializationFormat<B> format,
			B body) throws IOException {
		request.setEntity(new StringEntity(format.serialize(body),
				ContentType.create(format.getMediaType(), StandardCharsets.UTF_8)));
		return request;
	}

	/**
	 * Sends the request and reads the answer.
	 *
	 * @throws ServiceCallException with the status code if the server answers with a status of 300 or more
	 */
	private static <T> T execute(CloseableHttpClient client, HttpUriRequest request,
			IDeserializationFormat<T> resultFormat) throws IOException, ServiceCallException {
		request.setHeader(HttpHeaders.ACCEPT, resultFormat.getAcceptedMediaType());
		try (CloseableHttpResponse response = client.execute(request)) {
			HttpEntity entity = response.getEntity();
			String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			int status = response.getStatusLine().getStatusCode();
			if (status >= 300) {
				throw new ServiceCallException(status, request.getMethod() + " " + request.getURI() + " failed with "
						+ response.getStatusLine() + (body.isEmpty() ? "" : ": " + body));
			}
			return resultFormat.deserialize(body);
		}
	}
}

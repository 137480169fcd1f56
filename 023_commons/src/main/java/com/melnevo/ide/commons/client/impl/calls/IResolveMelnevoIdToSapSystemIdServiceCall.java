/*
 * Resolves a public project id to a system id through the 6.7 API. suppliers maps version 6.7 to a
 * factory for V67. Its one method sends a GET for plain text, turns a 404 into
 * ProjectNotFoundException and returns the response body as the id.
 */
package com.melnevo.ide.commons.client.impl.calls;

import static java.net.HttpURLConnection.HTTP_NOT_FOUND;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public sealed interface IResolveMelnevoIdToSapSystemIdServiceCall extends IServiceCall
		permits IResolveMelnevoIdToSapSystemIdServiceCall.V67 {

	/**
	 * Returns the System id for the given public project id.
	 *
	 * @throws ProjectNotFoundException if the HTTP status code {@link java.net.HttpURLConnection#HTTP_NOT_FOUND} is
	 *                                  returned from the server
	 */
	String resolveMelnevoIdToSapSystemID(String publicProjectId)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Returns all {@link IServiceCall} factories per supported Melnevo version.
	 */
	static Map<MelnevoVersion, Supplier<IResolveMelnevoIdToSapSystemIdServiceCall>> suppliers(
			OkHttpClient client, URI serverUrl
	) {
		// Only 6.7 is registered, so a registry built for an older server finds no floor entry and
		// offers no implementation of this interface.
		return Map.of(new MelnevoVersion(6, 7), () -> new V67(client, serverUrl));
	}

	/** The 6.7 API implementation. */
	final class V67 extends OkHttpServiceCallBase implements IResolveMelnevoIdToSapSystemIdServiceCall {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public String resolveMelnevoIdToSapSystemID(
				String publicProjectId
		) throws NetworkExceptionBase, ProjectNotFoundException {
			var url = api("v6.7")
					.addPathSegments("sap-system-id-by-project")
					.addPathSegment(publicProjectId)
					.build();

			var request = httpGetRequest(url, TEXT_PLAIN).build();
			// Listing 404 as allowed makes execute return that response instead of throwing
			// HttpException, so the check below can map it; try-with-resources closes the
			// response.
			try (var response = execute(request, HTTP_NOT_FOUND)) {
				if (response.code() == HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}
				// The body is returned untrimmed, so any surrounding whitespace stays in the id.
				return parsePlainTextResponse(response);
			}
		}

	}

}

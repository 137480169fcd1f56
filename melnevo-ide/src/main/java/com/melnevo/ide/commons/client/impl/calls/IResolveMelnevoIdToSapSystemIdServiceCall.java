package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Resolves a melnevo projectId to a sap-system-id.
 */
public sealed interface IResolveMelnevoIdToSapSystemIdServiceCall extends IServiceCall
		permits IResolveMelnevoIdToSapSystemIdServiceCall.V67 {

	/**
	 * Maps the given Melnevo project id to the ABAP SAP system id.
	 *
	 * @param publicProjectId alias of the project or project id as a string
	 * @return The SAP system ID of the system that hosts the ABAP project.
	 * @throws ProjectNotFoundException If the given Melnevo project does not exist.
	 */
	String resolveMelnevoIdToSapSystemID(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * The available implementations, keyed by the minimum Melnevo version they work for.
	 */
	static Map<MelnevoVersion, Supplier<IResolveMelnevoIdToSapSystemIdServiceCall>> suppliers(OkHttpClient client,
			URI serverUrl) {
		// Only one implementation exists, so every server from 6.7 on uses V67.
		return Map.of(new MelnevoVersion(6, 7), () -> new V67(client, serverUrl));
	}

	/**
	 * {@link IResolveMelnevoIdToSapSystemIdServiceCall} implementation for Melnevo version 6.7 or newer.
	 */
	final class V67 extends OkHttpServiceCallBase implements IResolveMelnevoIdToSapSystemIdServiceCall {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public String resolveMelnevoIdToSapSystemID(String publicProjectId) throws NetworkExceptionBase,
				ProjectNotFoundException {
			// The project id is one escaped path segment, so a '/' in an alias cannot change the
			// endpoint.
			HttpUrl url = api("v6.7").addPathSegments("sap-system-id-by-project").addPathSegment(publicProjectId)
					.build();
			Request request = httpGetRequest(url, TEXT_PLAIN).build();
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				// A 404 means the project does not exist and becomes ProjectNotFoundException.
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}
				// The body is returned untrimmed, so any surrounding whitespace from the server
				// stays in the id.
				return parsePlainTextResponse(response);
			}
		}
	}
}

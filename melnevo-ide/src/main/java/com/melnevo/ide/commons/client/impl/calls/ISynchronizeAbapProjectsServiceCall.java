package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.SAPSystemNotFoundException;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Synchronizes the ABAP projects of a given SAP system ID.
 */
public sealed interface ISynchronizeAbapProjectsServiceCall extends IServiceCall
		permits ISynchronizeAbapProjectsServiceCall.V67 {

	/**
	 * Triggers a synchronization of the ABAP projects for the given SAP system ID.
	 *
	 * @param sapSystemId The ABAP SAP system ID.
	 * @return The plain text response identifying the started update that can be used to check if it was finished.
	 * @throws SAPSystemNotFoundException If no projects exist for the given SAP system ID.
	 */
	String synchronizeAbapProjects(String sapSystemId) throws NetworkExceptionBase, SAPSystemNotFoundException;

	/**
	 * Get whether the ABAP projects of the given SAP system are still being synchronized.
	 *
	 * @param sapSystemId The SAP system id
	 * @param updateId    The id provided by {@link ISynchronizeAbapProjectsServiceCall#synchronizeAbapProjects(String)}
	 * @return true if the update is still running, false otherwise.
	 */
	boolean isSynchronizingAbapProjects(String sapSystemId, String updateId) throws NetworkExceptionBase;

	/**
	 * The available implementations, keyed by the minimum Melnevo version they work for.
	 */
	static Map<MelnevoVersion, Supplier<ISynchronizeAbapProjectsServiceCall>> suppliers(OkHttpClient client,
			URI serverUrl) {
		// Only one implementation exists, so every server from 6.7 on uses V67.
		return Map.of(new MelnevoVersion(6, 7), () -> new V67(client, serverUrl));
	}

	/**
	 * {@link ISynchronizeAbapProjectsServiceCall} implementation for Melnevo version 6.7 or newer.
	 */
	final class V67 extends OkHttpServiceCallBase implements ISynchronizeAbapProjectsServiceCall {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public String synchronizeAbapProjects(String sapSystemId) throws NetworkExceptionBase,
				SAPSystemNotFoundException {
			HttpUrl url = api("v6.7").addPathSegments("sap-sysid-projects").addPathSegment(sapSystemId)
					.addPathSegments("update").build();
			Request request = httpPostRequest(url, TEXT_PLAIN).build();
			// A 404 means no projects exist for this system id and is reported as
			// SAPSystemNotFoundException.
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new SAPSystemNotFoundException(sapSystemId);
				}
				// Returned untrimmed. Pass this exact value as updateId to
				// isSynchronizingAbapProjects, where it becomes one escaped path segment.
				return parsePlainTextResponse(response);
			}
		}

		@Override
		public boolean isSynchronizingAbapProjects(String sapSystemId, String updateId) throws NetworkExceptionBase {
			HttpUrl url = api("v6.7").addPathSegments("sap-sysid-projects").addPathSegment(sapSystemId)
					.addPathSegments("is-updating").addPathSegment(updateId).build();
			Request request = httpGetRequest(url, TEXT_PLAIN).build();
			// No 404 is expected here, so an unknown system or update id is not mapped to a
			// dedicated exception.
			try (Response response = execute(request)) {
				// Only "true", ignoring case and surrounding whitespace, counts as still running.
				// An empty or unexpected body reads as finished.
				return Boolean.parseBoolean(parsePlainTextResponse(response).trim());
			}
		}
	}
}

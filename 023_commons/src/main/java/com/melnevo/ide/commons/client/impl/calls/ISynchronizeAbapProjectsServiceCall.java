package com.melnevo.ide.commons.client.impl.calls;

import static java.net.HttpURLConnection.HTTP_NOT_FOUND;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.SAPSystemNotFoundException;

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Starts and checks ABAP project synchronization for a SAP system. Only a 6.7 implementation
 * exists.
 */
public sealed interface ISynchronizeAbapProjectsServiceCall extends IServiceCall permits ISynchronizeAbapProjectsServiceCall.V67 {

	/**
	 * Synchronizes all ABAP projects related to the given system id.
	 *
	 * @throws SAPSystemNotFoundException if the HTTP status code {@link java.net.HttpURLConnection#HTTP_NOT_FOUND} is
	 *                                    returned from the server
	 */
	String synchronizeAbapProjects(String sapSystemId) throws NetworkExceptionBase, SAPSystemNotFoundException;

	/**
	 * @return true if the update with the given id of the given SAP system is still running.
	 */
	boolean isSynchronizingAbapProjects(String sapSystemId, String updateId) throws NetworkExceptionBase;

	/**
	 * Returns all {@link IServiceCall} factories per supported Melnevo version.
	 */
	static Map<MelnevoVersion, Supplier<ISynchronizeAbapProjectsServiceCall>> suppliers(OkHttpClient client, URI serverUrl) {
		return Map.of(new MelnevoVersion(6, 7), () -> new V67(client, serverUrl));
	}

	/** The 6.7 API implementation. */
	final class V67 extends OkHttpServiceCallBase implements ISynchronizeAbapProjectsServiceCall {

		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public String synchronizeAbapProjects(
				String sapSystemId
		) throws NetworkExceptionBase, SAPSystemNotFoundException {
			var url = api("v6.7")
					.addPathSegments("sap-sysid-projects")
					.addPathSegment(sapSystemId)
					.addPathSegments("update")
					.build();

			// POST with an empty body; the server's plain text answer is returned to the caller.
			var request = httpPostRequest(url, TEXT_PLAIN).build();
			try (var response = execute(request, HTTP_NOT_FOUND)) {
				// A missing system is reported as SAPSystemNotFoundException instead of a project
				// error.
				if (response.code() == HTTP_NOT_FOUND) {
					throw new SAPSystemNotFoundException(sapSystemId);
				}
				return parsePlainTextResponse(response);
			}
		}

		@Override
		public boolean isSynchronizingAbapProjects(String sapSystemId, String updateId) throws NetworkExceptionBase {
			var url = api("v6.7")
					.addPathSegments("sap-sysid-projects")
					.addPathSegment(sapSystemId)
					.addPathSegments("is-updating")
					.addPathSegment(updateId)
					.build();

			var request = httpGetRequest(url, TEXT_PLAIN).build();
			// No status is allowed here, so a 404 surfaces as a generic HttpException rather than
			// SAPSystemNotFoundException.
			try (var response = execute(request)) {
				// Trimmed so a trailing newline still parses. parseBoolean yields false for
				// anything but "true" (case-insensitive), so an empty or unexpected body reads as
				// not running.
				return Boolean.parseBoolean(parsePlainTextResponse(response).trim());
			}
		}

	}

}

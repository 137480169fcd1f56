/*
 * Flags one server finding as a false positive or as tolerated by sending a JSON PUT request to a
 * versioned REST endpoint. Callers pick an implementation through the supplier map, which is keyed
 * by server version and currently holds only the 6.7 variant. Both public methods route into one
 * private helper and differ only in the blacklist type they pass. The helper builds the URL and
 * the single-finding body, then reports success unless the server answered 404.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.impl.dto.FindingBlacklistInfo57Dto;
import com.melnevo.ide.commons.client.impl.dto.FindingBlacklistInfo57Dto.EFindingBlacklistType;
import com.melnevo.ide.commons.model.IdeCommit;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Allows to flag findings. */
public sealed interface IFlagFindingServiceCall extends IServiceCall permits IFlagFindingServiceCall.V67 {

	/**
	 * Suppliers that create instances of the implementation of this interface
	 * for various {@link MelnevoVersion}s.
	 */
	static Map<MelnevoVersion, Supplier<IFlagFindingServiceCall>> suppliers(
			OkHttpClient client, URI serverUrl) {
		// Map.of returns an immutable one-entry map. Each call of the supplier builds a new V67
		// over the same client and server URL.
		return Map.of(new MelnevoVersion(6, 7), () -> new V67(client, serverUrl));
	}

	/**
	 * Marks the finding with the given id as a false positive. Returns false if
	 * the server answered with "not found".
	 */
	boolean flagFindingAsFalsePositive(String publicProjectId, String user, String findingId, long timestamp,
			String branchName, String rationale) throws NetworkExceptionBase;

	/**
	 * Marks the finding with the given id as tolerated. Returns false if the
	 * server answered with "not found".
	 */
	boolean flagFindingAsTolerated(String publicProjectId, String user, String findingId, long timestamp,
			String branchName, String rationale) throws NetworkExceptionBase;

	/**
	 * {@link IFlagFindingServiceCall} for the v6.7 API.
	 */
	final class V67 extends OkHttpServiceCallBase implements IFlagFindingServiceCall {

		/**
		 * The constructor is private, so the only way to get an instance is through the supplier
		 * map.
		 */
		private V67(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public boolean flagFindingAsFalsePositive(String publicProjectId, String user, String findingId,
				long timestamp, String branchName, String rationale) throws NetworkExceptionBase {
			return flagFinding(publicProjectId, user, findingId, timestamp, branchName, rationale,
					EFindingBlacklistType.FALSE_POSITIVE);
		}

		@Override
		public boolean flagFindingAsTolerated(String publicProjectId, String user, String findingId, long timestamp,
				String branchName, String rationale) throws NetworkExceptionBase {
			return flagFinding(publicProjectId, user, findingId, timestamp, branchName, rationale,
					EFindingBlacklistType.TOLERATION);
		}

		private boolean flagFinding(String publicProjectId, String user, String findingId, long timestamp,
				String branchName, String rationale, EFindingBlacklistType type) throws NetworkExceptionBase {
			// Appends projects/<id>/findings/<kind> to the v6.7 API base. FALSE_POSITIVE maps to
			// "false-positive", and any other type maps to "tolerated". The t parameter pins the
			// head commit of the given branch, and operation=add marks the request as an addition.
			HttpUrl url = api("v6.7").addPathSegments("projects").addPathSegment(publicProjectId)
					.addPathSegments("findings")
					.addPathSegment(type == EFindingBlacklistType.FALSE_POSITIVE ? "false-positive" : "tolerated")
					.addQueryParameter("t", Uris.asCommitTimestamp(IdeCommit.head(branchName))).addQueryParameter(
							"operation", "add").build();

			// The caller's timestamp, user and rationale go into the body rather than the URL. The
			// URL timestamp comes only from the branch head.
			FindingBlacklistInfo57Dto dto = FindingBlacklistInfo57Dto.forSingleFinding(findingId, timestamp,
					user, rationale, type);

			Request request = httpPutRequest(url, jsonRequestBody(dto)).build();
			// 404 is handed to execute together with the request, and the lines below treat it as
			// the not-found outcome. Try-with-resources closes the response on every path.
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				int code = response.code();
				// Only 404 yields false. Any other status code that returns from execute counts as
				// flagged.
				return code != HttpURLConnection.HTTP_NOT_FOUND;
			}
		}
	}

}

package com.melnevo.ide.commons.client.impl.calls;

import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.model.IdeCommit;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Returns the available test-wise test coverage partitions.
 */
public sealed interface IGetTestwiseCoveragePartitionsServiceCall extends IServiceCall
		permits IGetTestwiseCoveragePartitionsServiceCall.V77, IGetTestwiseCoveragePartitionsServiceCall.V265 {

	/**
	 * Retrieves the names of available test-wise coverage partitions for the given project and commit.
	 *
	 * @param publicProjectId alias of the project or project id as a string
	 * @param commit          the commit of which the coverage partition should be retrieved
	 */
	ImmutableSet<String> getTestwiseCoveragePartitions(String publicProjectId, IdeCommit commit)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * The available implementations, keyed by the minimum Melnevo version they work for.
	 */
	static Map<MelnevoVersion, Supplier<IGetTestwiseCoveragePartitionsServiceCall>> suppliers(OkHttpClient client,
			URI serverUrl) {
		// Map.of throws on a duplicate or null key, so each implementation here must be registered
		// under a distinct minimum version.
		return Map.of(new MelnevoVersion(7, 7), () -> new V77(client, serverUrl),
				new MelnevoVersion(2026, 5), () -> new V265(client, serverUrl));
	}

	/**
	 * {@link IGetTestwiseCoveragePartitionsServiceCall} implementation speaking the unversioned API supported by
	 * Melnevo from version 7.7 on.
	 */
	final class V77 extends OkHttpServiceCallBase implements IGetTestwiseCoveragePartitionsServiceCall {

		private V77(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public ImmutableSet<String> getTestwiseCoveragePartitions(String publicProjectId, IdeCommit commit)
				throws NetworkExceptionBase, ProjectNotFoundException {
			// This is the unversioned API path. The project id goes through addPathSegment, so a
			// '/' in it is escaped instead of splitting the path. The fixed suffix uses
			// addPathSegments, which does split on '/'.
			HttpUrl url = apiUnversioned().addPathSegments("projects").addPathSegment(publicProjectId)
					.addPathSegments("test-coverage/testwise/partitions")
					.addQueryParameter("t", Uris.asCommitTimestamp(commit))
					.build();
			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			// A 404 is listed as an expected code and then reported as a missing project rather
			// than a general network failure.
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}
				// copyOf drops duplicate partition names and keeps first-seen order, so ["a", "b",
				// "a"] becomes {a, b}. A null array or a null element throws.
				String[] dto = parseJsonResponse(response, String[].class);
				return ImmutableSet.copyOf(dto);
			}
		}
	}

	/**
	 * {@link IGetTestwiseCoveragePartitionsServiceCall} implementation for Melnevo version 2026.5 or newer.
	 */
	final class V265 extends OkHttpServiceCallBase implements IGetTestwiseCoveragePartitionsServiceCall {

		private V265(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public ImmutableSet<String> getTestwiseCoveragePartitions(String publicProjectId, IdeCommit commit)
				throws NetworkExceptionBase, ProjectNotFoundException {
			// Same request as V77, only routed through the v2026.5 versioned API path.
			HttpUrl url = api("v2026.5").addPathSegments("projects").addPathSegment(publicProjectId)
					.addPathSegments("test-coverage/testwise/partitions")
					.addQueryParameter("t", Uris.asCommitTimestamp(commit))
					.build();
			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}
				String[] dto = parseJsonResponse(response, String[].class);
				return ImmutableSet.copyOf(dto);
			}
		}
	}
}

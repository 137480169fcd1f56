/*
 * Lists the names of a project's testwise coverage partitions at a given commit. suppliers offers
 * two factories keyed by minimum server version. V77, for 7.7, calls the unversioned API path, and
 * V265, for 2026.5, calls the same path under v2026.5. Otherwise both send a GET with the commit
 * timestamp as t, parse a JSON string array and return it as a set.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.model.IdeCommit;

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public sealed interface IGetTestwiseCoveragePartitionsServiceCall extends IServiceCall
		permits IGetTestwiseCoveragePartitionsServiceCall.V77, IGetTestwiseCoveragePartitionsServiceCall.V265 {

	ImmutableSet<String> getTestwiseCoveragePartitions(String publicProjectId, IdeCommit commit)
			throws NetworkExceptionBase, ProjectNotFoundException;

	static Map<MelnevoVersion, Supplier<IGetTestwiseCoveragePartitionsServiceCall>> suppliers(OkHttpClient client,
			URI serverUrl) {
		// Map.of rejects duplicate keys, so each version appears once. Choosing an entry for a
		// given server is left to whoever receives this map.
		return Map.of(new MelnevoVersion(7, 7), () -> new V77(client, serverUrl), // Melnevo 7.7+
				new MelnevoVersion(2026, 5), () -> new V265(client, serverUrl) // Melnevo 2026.5+
		);
	}

	/** Melnevo 7.7+ */
	final class V77 extends OkHttpServiceCallBase implements IGetTestwiseCoveragePartitionsServiceCall {

		private V77(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public ImmutableSet<String> getTestwiseCoveragePartitions(String publicProjectId, IdeCommit commit)
				throws NetworkExceptionBase, ProjectNotFoundException {
			HttpUrl url = apiUnversioned().addPathSegments("projects").addPathSegment(publicProjectId)
					.addPathSegments("test-coverage/testwise/partitions")
					.addQueryParameter("t", Uris.asCommitTimestamp(commit)).build();
			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			String[] dto = executeForProject(request, publicProjectId, response -> parseJsonResponse(response, String[].class));
			// ImmutableSet.copyOf drops repeated names and keeps first-seen order, so
			// ["a","b","a"] becomes {a, b}.
			return ImmutableSet.copyOf(dto);
		}
	}

	/** Melnevo 2026.5+ - Moved to versioned endpoint with release-number version. */
	final class V265 extends OkHttpServiceCallBase implements IGetTestwiseCoveragePartitionsServiceCall {

		private V265(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public ImmutableSet<String> getTestwiseCoveragePartitions(String publicProjectId, IdeCommit commit)
				throws NetworkExceptionBase, ProjectNotFoundException {
			HttpUrl url = api("v2026.5").addPathSegments("projects").addPathSegment(publicProjectId)
					.addPathSegments("test-coverage/testwise/partitions")
					.addQueryParameter("t", Uris.asCommitTimestamp(commit)).build();
			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			String[] dto = executeForProject(request, publicProjectId, response -> parseJsonResponse(response, String[].class));
			// Same conversion as in V77, and an empty array gives an empty set.
			return ImmutableSet.copyOf(dto);
		}
	}
}

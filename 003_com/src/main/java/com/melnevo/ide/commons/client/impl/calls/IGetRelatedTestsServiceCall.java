/*
 * Queries the v2026.5 API for the tests related to the changes between a baseline and an end
 * commit, and returns them as impacted test cases. suppliers keys a factory for the single
 * implementation by version 2026.5. That implementation builds a GET URL with the project ID, both
 * commit timestamps, a zero count of contributing terms and an optional limit. It maps a 404 to
 * ProjectNotFoundException and keeps only the test implementation name of each match.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.dto.RelatedTestsResult265Dto;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.ti.IdeImpactedTestCase;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Retrieves the tests related to the changes between two commits (v2026.5+). A negative limit requests all of them.
 */
public sealed interface IGetRelatedTestsServiceCall extends IServiceCall permits IGetRelatedTestsServiceCall.V265 {

	ImmutableList<IdeImpactedTestCase> getRelatedTests(String publicProjectId, IdeCommit baseline, IdeCommit end,
			int limit) throws NetworkExceptionBase, ProjectNotFoundException;

	static Map<MelnevoVersion, Supplier<IGetRelatedTestsServiceCall>> suppliers(OkHttpClient okHttpClient,
			URI serverUrl) {
		return Map.of(
			new MelnevoVersion(2026, 5), () -> new V265(okHttpClient, serverUrl)
		);
	}

	/**
	 * The result type matches the impacted-tests call, so both produce the same list of
	 * IdeImpactedTestCase.
	 */
	final class V265 extends OkHttpServiceCallBase implements IGetRelatedTestsServiceCall {
		// Only the matching tests are needed, so no contributing terms are requested.
		private static final int NO_TOP_CONTRIBUTING_TERMS = 0;

		private V265(OkHttpClient okHttpClient, URI serverUrl) {
			super(okHttpClient, serverUrl);
		}

		@Override
		@SneakyThrows
		public ImmutableList<IdeImpactedTestCase> getRelatedTests(String publicProjectId, IdeCommit baseline,
				IdeCommit end, int limit) throws NetworkExceptionBase, ProjectNotFoundException {
			HttpUrl.Builder urlBuilder = api("v2026.5")
				.addPathSegments("projects")
				.addPathSegment(publicProjectId)
				.addPathSegments("tests/related-to")
				.addQueryParameter("baseline", Uris.asCommitTimestamp(baseline))
				.addQueryParameter("end", Uris.asCommitTimestamp(end))
				.addQueryParameter("provide-top-contributing-terms",
					Integer.toString(NO_TOP_CONTRIBUTING_TERMS));

			// Zero is a real limit and is sent. Only a negative value leaves the parameter out:
			// limit -1 sends no limit, while limit 0 sends limit=0.
			if (limit >= 0) {
				urlBuilder.addQueryParameter("limit", Integer.toString(limit));
			}

			HttpUrl url = urlBuilder.build();
			Request request = httpGetRequest(url, APPLICATION_JSON).build();

			// As in the impacted-tests call, 404 is handed to execute and then read as an unknown
			// project ID.
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}

				RelatedTestsResult265Dto dto = parseJsonResponse(response, RelatedTestsResult265Dto.class);

				// The order of matchingTestImplementations is kept, and an empty list from the
				// server gives an empty immutable list.
				return dto.matchingTestImplementations().stream()
					.map(test -> new IdeImpactedTestCase(test.testImplementation()))
					.collect(ImmutableList.toImmutableList());
			}
		}
	}
}

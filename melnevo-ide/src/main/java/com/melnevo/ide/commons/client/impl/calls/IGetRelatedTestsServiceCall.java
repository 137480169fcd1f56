/*
 * Fetches from a 2026.5+ server the tests related to the changes between two commits of a project,
 * and turns them into IDE impacted-test cases. suppliers registers V265 for version 2026.5. V265
 * builds a GET URL from the project id, both commit timestamps and an optional limit. It runs the
 * request through the project-aware executor and maps each matching test implementation to an
 * IdeImpactedTestCase.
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

import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public sealed interface IGetRelatedTestsServiceCall extends IServiceCall permits IGetRelatedTestsServiceCall.V265 {

	ImmutableList<IdeImpactedTestCase> getRelatedTests(String publicProjectId, IdeCommit baseline, IdeCommit end,
			int limit) throws NetworkExceptionBase, ProjectNotFoundException;

	static Map<MelnevoVersion, Supplier<IGetRelatedTestsServiceCall>> suppliers(OkHttpClient client, URI serverUrl) {
		return Map.of(new MelnevoVersion(2026, 5), () -> new V265(client, serverUrl));
	}

	/** Melnevo 2026.5+ */
	final class V265 extends OkHttpServiceCallBase implements IGetRelatedTestsServiceCall {

		/**
		 * Sent on every request as provide-top-contributing-terms=0; the mapping below reads only
		 * each test's implementation, so nothing more from each match is used.
		 */
		private static final int NO_TOP_CONTRIBUTING_TERMS = 0;

		private V265(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public ImmutableList<IdeImpactedTestCase> getRelatedTests(String publicProjectId, IdeCommit baseline,
				IdeCommit end, int limit) throws NetworkExceptionBase, ProjectNotFoundException {
			HttpUrl.Builder urlBuilder = api("v2026.5").addPathSegments("projects").addPathSegment(publicProjectId)
					.addPathSegments("tests/related-to").addQueryParameter("baseline", Uris.asCommitTimestamp(baseline))
					.addQueryParameter("end", Uris.asCommitTimestamp(end))
					.addQueryParameter("provide-top-contributing-terms", Integer.toString(NO_TOP_CONTRIBUTING_TERMS));
			// A negative limit leaves out the limit parameter, so -1 leaves the cap to the server,
			// while 0 is still sent as limit=0.
			if (limit >= 0) {
				urlBuilder.addQueryParameter("limit", Integer.toString(limit));
			}
			HttpUrl url = urlBuilder.build();
			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			// The project id goes along with the request, and the lambda parses the JSON body into
			// the result DTO.
			RelatedTestsResult265Dto dto = executeForProject(request, publicProjectId,
					response -> parseJsonResponse(response, RelatedTestsResult265Dto.class));
			// The stream keeps the server's order of matches, and an empty match list yields an
			// empty immutable list.
			return dto.matchingTestImplementations().stream()
					.map(test -> new IdeImpactedTestCase(test.testImplementation()))
					.collect(ImmutableList.toImmutableList());
		}
	}
}

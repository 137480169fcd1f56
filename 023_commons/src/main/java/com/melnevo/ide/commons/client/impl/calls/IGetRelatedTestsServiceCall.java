/*
 * Asks the server for the test implementations related to the changes between a baseline commit
 * and an end commit, and turns the JSON answer into an immutable list of impacted test cases. The
 * static suppliers method maps an API version key to a factory for the single implementation, so a
 * caller picks the implementation by version before calling getRelatedTests. That implementation
 * builds a GET URL under the v2026.5 prefix, sends it, maps a 404 to ProjectNotFoundException and
 * otherwise parses the body into a DTO.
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
import okhttp3.Response;

/** Retrieves test cases related to the changes between two commits. */
public sealed interface IGetRelatedTestsServiceCall extends IServiceCall permits IGetRelatedTestsServiceCall.V265 {

    ImmutableList<IdeImpactedTestCase> getRelatedTests(String projectId, IdeCommit baseline, IdeCommit end,
                                                       int relatedTestLimit) throws NetworkExceptionBase, ProjectNotFoundException;

    static Map<MelnevoVersion, Supplier<IGetRelatedTestsServiceCall>> suppliers(OkHttpClient httpClient, URI serverUrl) {
        return Map.of(//
                new MelnevoVersion(2026, 5), () -> new V265(httpClient, serverUrl));
    }

    final class V265 extends OkHttpServiceCallBase implements IGetRelatedTestsServiceCall {

        /**
         * Sent as provide-top-contributing-terms=0, so the request asks for zero terms; the parsed
         * result reads only each match's test implementation.
         */
        private static final int NO_TOP_CONTRIBUTING_TERMS = 0;

        private V265(OkHttpClient httpClient, URI serverUrl) {
            super(httpClient, serverUrl);
        }

        @Override
        public ImmutableList<IdeImpactedTestCase> getRelatedTests(String projectId, IdeCommit baseline, IdeCommit end,
                                                                  int relatedTestLimit) throws NetworkExceptionBase, ProjectNotFoundException {
            HttpUrl.Builder urlBuilder = api("v2026.5").addPathSegments("projects").addPathSegment(projectId)
                    .addPathSegments("tests/related-to")
                    .addQueryParameter("baseline", Uris.asCommitTimestamp(baseline))
                    .addQueryParameter("end", Uris.asCommitTimestamp(end))
                    .addQueryParameter("provide-top-contributing-terms", Integer.toString(NO_TOP_CONTRIBUTING_TERMS));
            // A negative relatedTestLimit leaves out the limit parameter entirely, so -1 sends no
            // limit while 0 sends limit=0.
            if (relatedTestLimit >= 0) {
                urlBuilder.addQueryParameter("limit", Integer.toString(relatedTestLimit));
            }
            HttpUrl url = urlBuilder.build();
            Request request = httpGetRequest(url, APPLICATION_JSON).build();
            // 404 is passed to execute and then handled here, and try-with-resources closes the
            // response on every path, including the throw.
            try (Response response = execute(request, 404)) {
                if (response.code() == 404) {
                    throw new ProjectNotFoundException(projectId);
                }
                RelatedTestsResult265Dto dto = parseJsonResponse(response, RelatedTestsResult265Dto.class);
                // The server's order is kept and duplicates stay, since ImmutableList does not
                // merge equal entries; each entry keeps only its test implementation.
                return dto.matchingTestImplementations().stream()
                        .map(test -> new IdeImpactedTestCase(test.testImplementation()))
                        .collect(ImmutableList.toImmutableList());
            }
        }
    }
}

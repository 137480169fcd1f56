/*
 * Fetches the names of testwise coverage partitions for a project at a given commit, as an
 * immutable set. suppliers offers two implementations keyed by API versions 7.7 and 2026.5. Both
 * send the same path and t parameter and differ only in the base URL: the older is built from the
 * unversioned API and the newer from the v2026.5 prefix. Both map a 404 to
 * ProjectNotFoundException and read the body as a JSON array of strings.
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
import okhttp3.Response;

/**
 * Get names of testwise coverage partitions for which testwise coverage is available.
 */
public sealed interface IGetTestwiseCoveragePartitionsServiceCall extends IServiceCall permits IGetTestwiseCoveragePartitionsServiceCall.V77, IGetTestwiseCoveragePartitionsServiceCall.V265 {

    ImmutableSet<String> getTestwiseCoveragePartitions(String projectId, IdeCommit commit)
            throws NetworkExceptionBase, ProjectNotFoundException;

    static Map<MelnevoVersion, Supplier<IGetTestwiseCoveragePartitionsServiceCall>> suppliers(OkHttpClient httpClient, URI serverUrl) {
        // Map.of throws on duplicate keys, so every version key here must differ; adding a version
        // means adding one more key-value pair.
        return Map.of(//
                new MelnevoVersion(7, 7), () -> new V77(httpClient, serverUrl), //
                new MelnevoVersion(2026, 5), () -> new V265(httpClient, serverUrl));
    }

    final class V77 extends OkHttpServiceCallBase implements IGetTestwiseCoveragePartitionsServiceCall {

        private V77(OkHttpClient httpClient, URI serverUrl) {
            super(httpClient, serverUrl);
        }

        @Override
        public ImmutableSet<String> getTestwiseCoveragePartitions(String projectId, IdeCommit commit)
                throws NetworkExceptionBase, ProjectNotFoundException {
            // Unlike V265, this URL is built from apiUnversioned instead of api("v2026.5"); the
            // path and t parameter are otherwise the same.
            HttpUrl url = apiUnversioned().addPathSegments("projects").addPathSegment(projectId)
                    .addPathSegments("test-coverage/testwise/partitions")
                    .addQueryParameter("t", Uris.asCommitTimestamp(commit)).build();
            Request request = httpGetRequest(url, APPLICATION_JSON).build();
            // A 404 is handed to execute and turned into ProjectNotFoundException here; the
            // response closes either way.
            try (Response response = execute(request, 404)) {
                if (response.code() == 404) {
                    throw new ProjectNotFoundException(projectId);
                }
                String[] dto = parseJsonResponse(response, String[].class);
                // ImmutableSet.copyOf drops duplicate names and keeps first-seen order, so
                // ["a","b","a"] becomes {a, b}; a null element makes copyOf throw.
                return ImmutableSet.copyOf(dto);
            }
        }
    }

    final class V265 extends OkHttpServiceCallBase implements IGetTestwiseCoveragePartitionsServiceCall {

        private V265(OkHttpClient httpClient, URI serverUrl) {
            super(httpClient, serverUrl);
        }

        @Override
        public ImmutableSet<String> getTestwiseCoveragePartitions(String projectId, IdeCommit commit)
                throws NetworkExceptionBase, ProjectNotFoundException {
            HttpUrl url = api("v2026.5").addPathSegments("projects").addPathSegment(projectId)
                    .addPathSegments("test-coverage/testwise/partitions")
                    .addQueryParameter("t", Uris.asCommitTimestamp(commit)).build();
            Request request = httpGetRequest(url, APPLICATION_JSON).build();
            try (Response response = execute(request, 404)) {
                if (response.code() == 404) {
                    throw new ProjectNotFoundException(projectId);
                }
                String[] dto = parseJsonResponse(response, String[].class);
                // Same conversion as V77: duplicates collapse, and a null entry throws.
                return ImmutableSet.copyOf(dto);
            }
        }
    }
}

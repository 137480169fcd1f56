/*
 * Lists the identifiers of projects visible on the server as a set of strings. suppliers keys two
 * implementations by API versions 6.7 and 7.1. The older reads each project's id, and the newer
 * gathers every public ID of every project. Both treat a 404 as "no projects" and return an empty
 * set instead of failing.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.impl.dto.ProjectInfo52Dto;
import com.melnevo.ide.commons.client.impl.dto.ProjectInfo71Dto;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public sealed interface IGetProjectsServiceCall extends IServiceCall permits IGetProjectsServiceCall.V67, IGetProjectsServiceCall.V71 {

    Set<String> getProjects()
            throws NetworkExceptionBase;

    /**
     * Each call builds a new Map.of, whose keys are the API versions each implementation is
     * written for.
     */
    public static Map<MelnevoVersion, Supplier<IGetProjectsServiceCall>> suppliers(OkHttpClient httpClient, URI serverUri) {
        return Map.of(//
                new MelnevoVersion(6, 7), () -> new V67(httpClient, serverUri), //
                new MelnevoVersion(7, 1), () -> new V71(httpClient, serverUri));
    }

    public final class V67 extends OkHttpServiceCallBase implements IGetProjectsServiceCall {

        private V67(OkHttpClient httpClient, URI serverUrl) {
            super(httpClient, serverUrl);
        }

        @Override
        public Set<String> getProjects()
                throws NetworkExceptionBase {
            HttpUrl url = api("v6.7").addPathSegments("projects").build();
            Request request = httpGetRequest(url, APPLICATION_JSON).build();

            // HTTP_NOT_FOUND is handed to execute and checked right after, so a 404 yields the
            // immutable empty set rather than an exception.
            try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
                if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                    return Collections.emptySet();
                }

                ProjectInfo52Dto[] dto = parseJsonResponse(response, ProjectInfo52Dto[].class);
                // Collectors.toSet merges equal ids; the collector fixes neither the type nor the
                // mutability of the returned set.
                return Arrays.stream(dto).map(ProjectInfo52Dto::id).collect(Collectors.toSet());
            }
        }
    }

    public final class V71 extends OkHttpServiceCallBase implements IGetProjectsServiceCall {

        private V71(OkHttpClient httpClient, URI serverUrl) {
            super(httpClient, serverUrl);
        }

        @Override
        public Set<String> getProjects()
                throws NetworkExceptionBase {
            HttpUrl url = api("v7.1").addPathSegments("projects").build();
            Request request = httpGetRequest(url, APPLICATION_JSON).build();

            // Same 404 handling as V67: an empty set, not an exception.
            try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
                if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                    return Collections.emptySet();
                }

                // A project may carry several public IDs, and flatMap flattens them, so projects
                // with [p1, p2] and [p3] give {p1, p2, p3}; an ID shared by two projects appears
                // once.
                ProjectInfo71Dto[] dto = parseJsonResponse(response, ProjectInfo71Dto[].class);

                // Return all public IDs from all projects.
                return Arrays.stream(dto).map(ProjectInfo71Dto::publicIds).flatMap(Collection::stream)
                        .collect(Collectors.toSet());
            }
        }
    }
}

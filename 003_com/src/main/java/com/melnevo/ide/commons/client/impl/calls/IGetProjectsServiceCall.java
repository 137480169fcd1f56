/*
 * Lists the project IDs known to the server, with one implementation per API generation. suppliers
 * maps 6.7 to V67 and 7.1 to V71. Both send a GET to the projects endpoint and answer a 404 with
 * an empty set. They differ only in the DTO they parse: V67 takes each project's single id, while
 * V71 flattens every project's list of public IDs into one set.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.impl.dto.ProjectInfo52Dto;
import com.melnevo.ide.commons.client.impl.dto.ProjectInfo71Dto;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the IDs of the projects available on the target Melnevo server.
 * <p>
 * Uses the v6.7 URL before v7.1; from v7.1 on, each project may carry several public IDs.
 */
public sealed interface IGetProjectsServiceCall extends IServiceCall permits IGetProjectsServiceCall.V67,
		IGetProjectsServiceCall.V71 {

	Set<String> getProjects() throws NetworkExceptionBase;

	/**
	 * The map holds only the two starting versions; each entry builds a fresh instance on every
	 * supplier call.
	 */
	static Map<MelnevoVersion, Supplier<IGetProjectsServiceCall>> suppliers(OkHttpClient okHttpClient,
			URI serverUrl) {
		return Map.of(
			new MelnevoVersion(6, 7), () -> new V67(okHttpClient, serverUrl),
			new MelnevoVersion(7, 1), () -> new V71(okHttpClient, serverUrl)
		);
	}

	/** Implementation for Melnevo v6.7 up to (but without) v7.1. */
	final class V67 extends OkHttpServiceCallBase implements IGetProjectsServiceCall {
		private V67(OkHttpClient okHttpClient, URI serverUrl) {
			super(okHttpClient, serverUrl);
		}

		@Override
		@SneakyThrows
		public Set<String> getProjects() throws NetworkExceptionBase {
			HttpUrl url = api("v6.7").addPathSegments("projects").build();
			Request request = httpGetRequest(url, APPLICATION_JSON).build();

			// A 404 means no projects rather than an error, so the caller gets an empty set
			// instead of an exception.
			try (Response response = execute(request, 404)) {
				if (response.code() == 404) {
					return Collections.emptySet();
				}

				ProjectInfo52Dto[] dto = parseJsonResponse(response, ProjectInfo52Dto[].class);

				// Collecting into a set drops duplicates, so two entries with the same id yield
				// that id once.
				return Arrays.stream(dto).map(ProjectInfo52Dto::id).collect(Collectors.toSet());
			}
		}
	}

	/** Implementation for Melnevo v7.1. */
	final class V71 extends OkHttpServiceCallBase implements IGetProjectsServiceCall {
		private V71(OkHttpClient okHttpClient, URI serverUrl) {
			super(okHttpClient, serverUrl);
		}

		@Override
		@SneakyThrows
		public Set<String> getProjects() throws NetworkExceptionBase {
			HttpUrl url = api("v7.1").addPathSegments("projects").build();
			Request request = httpGetRequest(url, APPLICATION_JSON).build();

			try (Response response = execute(request, 404)) {
				if (response.code() == 404) {
					return Collections.emptySet();
				}

				ProjectInfo71Dto[] dto = parseJsonResponse(response, ProjectInfo71Dto[].class);

				// Every project contributes all of its public IDs. One project with p1 and p2 plus
				// another with p3 gives three strings, and the grouping by project is lost. IDs
				// repeated across projects collapse into one.
				return Arrays.stream(dto)
					.map(ProjectInfo71Dto::publicIds)
					.flatMap(Collection::stream)
					.collect(Collectors.toSet());
			}
		}
	}
}

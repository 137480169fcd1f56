/*
 * Asks the server, through its v9.4 API, which tests are impacted by the changes between a
 * baseline and an end commit, optionally narrowed to a set of partitions. suppliers keys a factory
 * for the single implementation by version 9.4. That implementation builds a GET URL from the
 * project ID, both commit timestamps and the partitions, and runs it through the base class. It
 * turns a 404 into ProjectNotFoundException and maps each returned test to its uniform path.
 */
package com.melnevo.ide.commons.client.impl.calls;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.dto.PrioritizableTest94Dto;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.ti.IdeImpactedTestCase;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Retrieves tests that are expected to be impacted by edits between two commits.
 */
public sealed interface IGetImpactedTestsServiceCall extends IServiceCall permits IGetImpactedTestsServiceCall.V94 {

	ImmutableList<IdeImpactedTestCase> getImpactedTests(String publicProjectId, IdeCommit baseline,
			IdeCommit end, Set<String> partitions) throws NetworkExceptionBase, ProjectNotFoundException;

	static Map<MelnevoVersion, Supplier<IGetImpactedTestsServiceCall>> suppliers(OkHttpClient okHttpClient,
			URI serverUrl) {
		return Map.of(
			new MelnevoVersion(9, 4), () -> new V94(okHttpClient, serverUrl)
		);
	}

	/** Implementation for Melnevo v9.4. */
	final class V94 extends OkHttpServiceCallBase implements IGetImpactedTestsServiceCall {
		private V94(OkHttpClient okHttpClient, URI serverUrl) {
			super(okHttpClient, serverUrl);
		}

		@Override
		@SneakyThrows
		public ImmutableList<IdeImpactedTestCase> getImpactedTests(String publicProjectId, IdeCommit baseline,
				IdeCommit end, Set<String> partitions) throws NetworkExceptionBase, ProjectNotFoundException {
			HttpUrl.Builder urlBuilder = api("v9.4")
				.addPathSegments("projects")
				.addPathSegment(publicProjectId)
				.addPathSegment("impacted-tests")
				.addQueryParameter("baseline", Uris.asCommitTimestamp(baseline))
				.addQueryParameter("end", Uris.asCommitTimestamp(end));

			// Each partition becomes its own repeated query parameter, so {a, b} yields
			// partitions=a&partitions=b. An empty set adds none, leaving only baseline and end in
			// the query.
			partitions.forEach(partition -> urlBuilder.addQueryParameter("partitions", partition));

			HttpUrl url = urlBuilder.build();
			Request request = httpGetRequest(url, APPLICATION_JSON).build();

			// 404 is handed to execute with the request and is checked right after, where it is
			// reported as an unknown project ID. Try-with-resources closes the response on every
			// path, including the throw.
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}

				PrioritizableTest94Dto[] dto = parseJsonResponse(response, PrioritizableTest94Dto[].class);

				// Only each test's uniform path is kept, in the order of the server's array. An
				// empty array gives an empty immutable list.
				return Arrays.stream(dto)
					.map(test -> new IdeImpactedTestCase(test.uniformPath()))
					.collect(ImmutableList.toImmutableList());
			}
		}
	}
}

/*
 * Asks the server which tests are impacted between two commits, optionally limited to partitions,
 * and returns them as test cases. V94, the only implementation, is offered for version 9.4. It
 * builds a GET URL with the baseline and end commit timestamps, adds one partitions parameter per
 * partition and reports a 404 as ProjectNotFoundException. It then maps each parsed test to an
 * IdeImpactedTestCase.
 */
package com.melnevo.ide.commons.client.impl.calls;

import static com.google.common.collect.ImmutableList.toImmutableList;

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

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Returns all tests impacted between {@code baseline} and {@code end} from the server.
 */
public sealed interface IGetImpactedTestsServiceCall extends IServiceCall
		permits IGetImpactedTestsServiceCall.V94 {

	ImmutableList<IdeImpactedTestCase> getImpactedTests(String publicProjectId, IdeCommit baseline, IdeCommit end, Set<String> partitions) throws NetworkExceptionBase, ProjectNotFoundException;

	static Map<MelnevoVersion, Supplier<IGetImpactedTestsServiceCall>> suppliers(
			OkHttpClient client,
			URI serverUrl
	) {
		return Map.of(
				new MelnevoVersion(9, 4),
				(Supplier<IGetImpactedTestsServiceCall>) () -> new V94(client, serverUrl)
		);
	}

	final class V94 extends OkHttpServiceCallBase implements IGetImpactedTestsServiceCall {

		private V94(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public ImmutableList<IdeImpactedTestCase> getImpactedTests(String publicProjectId, IdeCommit baseline, IdeCommit end, Set<String> partitions) throws NetworkExceptionBase, ProjectNotFoundException {
			// The builder is kept unbuilt here because the partition parameters are appended below
			// before build is called.
			HttpUrl.Builder urlBuilder = api("v9.4").addPathSegments("projects")
					.addPathSegment(publicProjectId)
					.addPathSegment("impacted-tests")
					.addQueryParameter("baseline", Uris.asCommitTimestamp(baseline))
					.addQueryParameter("end", Uris.asCommitTimestamp(end));

			// Each partition becomes its own repeated parameter: {"unit", "ui"} yields
			// partitions=unit&partitions=ui in the set's iteration order. An empty set adds none,
			// and a null set throws NullPointerException.
			partitions.forEach(partition -> urlBuilder.addQueryParameter("partitions", partition));

			HttpUrl url = urlBuilder.build();
			Request request = httpGetRequest(url, APPLICATION_JSON).build();
			// Naming 404 in the call to execute lets it be checked here and turned into
			// ProjectNotFoundException.
			try (Response response = execute(request, HttpURLConnection.HTTP_NOT_FOUND)) {
				if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
					throw new ProjectNotFoundException(publicProjectId);
				}

				PrioritizableTest94Dto[] dto = parseJsonResponse(response, PrioritizableTest94Dto[].class);
				// Only the uniform path of each test is kept; the list follows the server's order
				// and is immutable.
				return Arrays.stream(dto)
						.map(test -> new IdeImpactedTestCase(test.uniformPath()))
						.collect(toImmutableList());
			}
		}
	}

}

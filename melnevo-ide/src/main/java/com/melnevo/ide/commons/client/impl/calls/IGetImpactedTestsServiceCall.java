package com.melnevo.ide.commons.client.impl.calls;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.dto.PrioritizableTest94Dto;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.ti.IdeImpactedTestCase;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;

/**
 * Performs the call for getImpactedTests.
 */
public sealed interface IGetImpactedTestsServiceCall extends IServiceCall
	permits IGetImpactedTestsServiceCall.V94 {
	/**
	 * Retrieves tests that may be affected by changes between two specified commits.
	 * <p>
	 * This method searches for impacted tests that could be influenced by code changes between
	 * baseline and end commit. The search is performed on the specified TIA partitions.
	 *
	 * @param projectId the ID of the Melnevo project
	 * @param baseline the base commit representing the earlier code state
	 * @param end the end commit representing the later code state
	 * @param partitions the partitions to analyze for changes
	 *
	 * @return an immutable list of impacted test cases
	 *
	 * @throws NetworkExceptionBase if there are network communication issues
	 * @throws ProjectNotFoundException if the project with the given ID cannot be found
	 */
	ImmutableList<IdeImpactedTestCase> getImpactedTests(
			String projectId,
			IdeCommit baseline,
			IdeCommit end,
			Set<String> partitions
	) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * There is a single implementation, keyed by version 9.4.
	 */
	static Map<MelnevoVersion, Supplier<IGetImpactedTestsServiceCall>> suppliers(OkHttpClient client, URI serverUrl) {
		return Map.of(
				new MelnevoVersion(9, 4), () -> new V94(client, serverUrl)
		);
	}

	final class V94 extends OkHttpServiceCallBase
			implements IGetImpactedTestsServiceCall {
		private V94(OkHttpClient client, URI serverUrl) {
			super(client, serverUrl);
		}

		@Override
		public ImmutableList<IdeImpactedTestCase> getImpactedTests(
				String projectId,
				IdeCommit baseline,
				IdeCommit end,
				Set<String> partitions
		) throws NetworkExceptionBase, ProjectNotFoundException {

			// Both commits are sent as commit timestamps, with baseline as the earlier state and
			// end as the later one.
			var urlBuilder = api("v9.4").addPathSegments("projects")
										.addPathSegment(projectId)
										.addPathSegment("impacted-tests")
										.addQueryParameter("baseline", Uris.asCommitTimestamp(baseline))
										.addQueryParameter("end", Uris.asCommitTimestamp(end));

			// Each partition becomes its own repeated "partitions" parameter, in set iteration
			// order. For example, {"Unit", "Integration"} gives
			// partitions=Unit&partitions=Integration, and an empty set sends none.
			partitions.forEach(partition -> urlBuilder.addQueryParameter("partitions", partition));
			var url = urlBuilder.build();
			var request = httpGetRequest(url, APPLICATION_JSON).build();
			var impactedTestsInformation = executeForProject(
					request,
					projectId,
					response -> parseJsonResponse(
							response,
							PrioritizableTest94Dto[].class
					)
			);
			// Only the uniform path of each test is kept. The list keeps the server's order and is
			// immutable.
			return Arrays.stream(impactedTestsInformation)
						 .map(impact -> new IdeImpactedTestCase(impact.uniformPath()))
						 .collect(ImmutableList.toImmutableList());
		}
	}
}

/*
 * Fetches a project's findings for a path at a commit from the server's 2025.3 findings-with-count
 * endpoint, and reuses the request handling, response checks and branch lookup inherited from the
 * older client. getFindings builds the call through the private Retrofit interface, checks and
 * unwraps the response, and converts the DTO to the public model. Only when that result is empty
 * does it make a second request, for the active branches, to tell an unknown branch apart from a
 * branch that has no findings.
 */
package com.melnevo.ide.commons.client.impl.v253;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.v253.dtos.PaginatedFindingsWithCount253Dto;
import com.melnevo.ide.commons.client.impl.v253.dtos.Version253ConversionUtils;
import com.melnevo.ide.commons.client.impl.v87.Melnevo87IdeServiceClient;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.config.path.CodePath;

import java.util.Optional;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Melnevo client implementation that implements the openapi specification
 * available at {@code <melnevo-address>/docs/rest-api/2025.5/}.
 */
public class Melnevo253IdeServerClient extends Melnevo87IdeServiceClient {
	/**
	 * Version this client is registered under, matching the v2025.3 path used by the endpoint below.
	 */
	public static final MelnevoVersion VERSION = new MelnevoVersion(2025, 3, 0);

	public Melnevo253IdeServerClient(final MelnevoConnectionDetails connectionDetails,
			final ImmutableList<String> userAgents,
			final boolean keepAcceptHeader, final boolean disableLicenseCheckForTesting) {
		super(connectionDetails, userAgents, keepAcceptHeader, disableLicenseCheckForTesting);
	}

	@Override
	public IdeFindingsWithCount getFindings(String publicProjectId, CodePath codePath, boolean caseInsensitivePath,
			IdeCommit commit, int maxFindings) throws NetworkExceptionBase, ProjectNotFoundException,
			BranchNotFoundException {
		// A maxFindings of Integer.MAX_VALUE is also sent as all=true, asking for every finding
		// rather than a capped page. The max parameter always carries the absolute value, so -50
		// goes out as 50.
		Response<PaginatedFindingsWithCount253Dto> response = request(IRetrofit253MelnevoAPI.class,
				api -> api.getFindings(publicProjectId, Uris.asUniformPath(codePath), caseInsensitivePath,
						Uris.asCommitTimestamp(commit), Math.abs(maxFindings), maxFindings == Integer.MAX_VALUE));
		// The project-not-found exception is passed in as the one to raise for a 404. The
		// unwrapped body is then checked for null before it reaches the converter.
		PaginatedFindingsWithCount253Dto findings =
				ensureNotNull(
						ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
								new ProjectNotFoundException(publicProjectId)));

		IdeFindingsWithCount ideFindings = Version253ConversionUtils.convertToIdeFindingsWithCount(findings);
		Optional<String> branch = commit.getBranchName();
		// An empty list alone cannot tell an unknown branch from a branch without findings. So the
		// branch is checked against the project's active branches only in that case, and no extra
		// request is made when findings came back or no branch name is set.
		if (branch.isPresent() && ideFindings.findings.isEmpty() &&
				!getActiveBranches(publicProjectId).contains(branch.get())) {
			throw new BranchNotFoundException(branch.get());
		}
		return ideFindings;
	}

	/**
	 * Retrofit fills the path segment from the project id and sends every other argument as a
	 * query parameter. The versioned path ties these calls to the 2025.3 endpoint.
	 */
	private interface IRetrofit253MelnevoAPI {
		@GET("api/v2025.3/projects/{project}/findings/list/with-count")
		@Headers("Accept: application/json")
		Call<PaginatedFindingsWithCount253Dto> getFindings(
				@Path("project") String project,
				@Query("uniform-path") String uniformPath,
				@Query("case-insensitive-path") boolean caseInsensitivePath,
				@Query("t") String commitTimestamp,
				@Query("max") int maxFindings,
				@Query("all") boolean all);
	}

}

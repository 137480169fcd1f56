/*
 * Sends the IDE's requests to a server that speaks the version 6.0 REST API, through the private
 * Retrofit interface declared at the end of this class. Each public method builds a call with
 * RestClientUtils.request on the base class's Retrofit client, then checks the response status and
 * unwraps the body with the inherited helpers, turning 404 into an empty result, false, or a
 * not-found exception chosen by the caller. getActiveBranches and getDefaultBranch share one
 * branch request, and the findings lookup reuses getActiveBranches to tell an empty result from an
 * unknown branch. Features of later API versions throw ApiNotSupportedException without any
 * network call.
 */
package com.melnevo.ide.commons.client.impl.v60;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.commons.service.client.ServiceClientUtils;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.RestClientUtils;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.LicenseExpiredException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.SAPSystemNotFoundException;
import com.melnevo.ide.commons.client.impl.MelnevoIdeServiceClientBase;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.ProjectMapping;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.util.ICheckedSupplier;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.lib.commons.version.Version;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The client for communication with a Melnevo version in version 6.0.
 */
public class Melnevo60IdeServiceClient extends MelnevoIdeServiceClientBase {
	/**
	 * Returned by getUsedApiVersion. It matches the api/v6.0 prefix of every route in
	 * IRetrofit60MelnevoApi.
	 */
	private static final Version VERSION_6_0 = new Version(6, 0);
	/**
	 * When true, executeWithLicenseCheck skips the health-check request and runs the given call
	 * directly; set only through the protected constructor.
	 */
	private final boolean disableLicenseCheckForTesting;

	/**
	 * Creates a new client to communicate with the given server with the given
	 * authentication settings.
	 *
	 * @param serverUrl          The Melnevo server to communicate with.
	 * @param authenticationInfo The authentication for access to the server.
	 * @param userAgents         the list of user-agents to use in order of preference
	 * @see #getServiceApiInfo(String, AuthenticationInfo, ImmutableList)
	 */
	public static IIdeServiceClient create(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents) throws NetworkExceptionBase {
		// The API info is fetched before the client exists, so creating a client costs one extra
		// request, and the license check stays enabled (false).
		return new Melnevo60IdeServiceClient(serverUrl, authenticationInfo, userAgents,
				getServiceApiInfo(serverUrl, authenticationInfo, userAgents), false);
	}

	/**
	 * Creates a new client to communicate with the given server with the given
	 * authentication settings.
	 *
	 * @param serverUrl                      The Melnevo server to communicate with.
	 * @param authenticationInfo             The authentication for access to the server.
	 * @param userAgents                     the list of user-agents to use in order of preference
	 * @param serviceApiInfo                 the API info from the server
	 * @param disableLicenseCheckForTesting whether to skip the license check that
	 *                                      otherwise precedes license-checked requests.
	 * @see #getServiceApiInfo(String, AuthenticationInfo, ImmutableList)
	 */
	protected Melnevo60IdeServiceClient(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents, ServiceApiInfo serviceApiInfo,
			boolean disableLicenseCheckForTesting) throws NetworkExceptionBase {
		super(serverUrl, authenticationInfo, userAgents, serviceApiInfo);
		this.disableLicenseCheckForTesting = disableLicenseCheckForTesting;
	}

	/**
	 * Returns the service API information from the server.
	 *
	 * @param serverUrl          The Melnevo server to communicate with.
	 * @param authenticationInfo The authentication for access to the server.
	 * @param userAgents         the list of user-agents to use in order of preference
	 */
	protected static ServiceApiInfo getServiceApiInfo(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents) throws NetworkExceptionBase {
		// A separate Retrofit client is built here because this static method has no instance
		// whose client it could reuse.
		Response<ServiceApiInfo> response = RestClientUtils.request(
				RestClientUtils.createRetrofitClient(serverUrl, authenticationInfo, userAgents),
				IRetrofit60MelnevoApi.class, IRetrofit60MelnevoApi::getServiceApiInfo);
		// The status is checked with the server URL passed along, and only then is the body
		// checked for null.
		return ensureNotNull(ensureResponseIsSuccessful(response, serverUrl));
	}

	@Override
	protected Version getUsedApiVersion() {
		return VERSION_6_0;
	}

	@Override
	public Set<String> getProjects() throws NetworkExceptionBase {
		// Unlike most methods here, a 404 is not an error: it yields an empty set.
		Response<List<ProjectInfo60Dto>> response = RestClientUtils.request(getRetrofitClient(),
				IRetrofit60MelnevoApi.class, IRetrofit60MelnevoApi::getProjects);
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return Collections.emptySet();
			}
			// Any other failing status goes to throwExceptionForErrorCode; the body is read only
			// after this branch.
			throwExceptionForErrorCode(response, serverUrl);
		}
		List<ProjectInfo60Dto> projectInfos = response.body();
		// A successful response without a body also counts as no projects.
		if (projectInfos == null) {
			return Collections.emptySet();
		}
		// Only the id of each DTO is kept; duplicate ids collapse, so ["a", "b", "a"] gives {"a",
		// "b"}.
		return projectInfos.stream().map(projectInfo -> projectInfo.id).collect(Collectors.toSet());
	}

	@Override
	public Set<String> getActiveBranches(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
		// The shared helper maps a 404 to ProjectNotFoundException; a null result means the
		// response had no body.
		BranchesInfo60Dto branchesInfo = getBranchesInfo(publicProjectId);
		if (branchesInfo == null) {
			return Collections.emptySet();
		}

		// An immutable copy is returned, so callers cannot change the list held by the DTO.
		return ImmutableSet.copyOf(branchesInfo.getActiveBranchNames());
	}

	@Override
	public @Nullable String getDefaultBranch(String publicProjectId)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// Sends its own branches request; nothing is cached between this method and
		// getActiveBranches.
		BranchesInfo60Dto branchesInfo = getBranchesInfo(publicProjectId);
		if (branchesInfo == null) {
			return null;
		}
		return branchesInfo.getDefaultBranchName();
	}

	private BranchesInfo60Dto getBranchesInfo(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
		Response<BranchesInfo60Dto> response = RestClientUtils.request(getRetrofitClient(),
				IRetrofit60MelnevoApi.class, api -> api.getBranchesInfo(publicProjectId));
		// A 404 becomes a ProjectNotFoundException for the requested project; the body may still
		// be null for the callers to handle.
		return ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new ProjectNotFoundException(publicProjectId));
	}

	@Override
	public FindingsWithCount getFindings(String publicProjectId, String uniformPath, boolean caseInsensitivePath,
			IdeCommit commit, boolean includeChangedCodeFindings)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// Single-path lookup: recursive is false and fetchAll is true.
		return getFindings(publicProjectId, uniformPath, caseInsensitivePath, commit, includeChangedCodeFindings, false,
				true);
	}

	@Override
	public FindingsWithCount getFindingsRecursive(String publicProjectId, String uniformPath,
			boolean caseInsensitivePath, IdeCommit commit, boolean includeChangedCodeFindings)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// Recursive lookup: recursive is true and fetchAll is false, the reverse of the
		// single-path variant.
		return getFindings(publicProjectId, uniformPath, caseInsensitivePath, commit, includeChangedCodeFindings, true,
				false);
	}

	private FindingsWithCount getFindings(String publicProjectId, String uniformPath,
			boolean caseInsensitivePath, IdeCommit commit, boolean includeChangedCodeFindings,
			boolean recursive, boolean fetchAll)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// The commit is sent as the "t" query parameter, while the path and the three flags map
		// one to one onto query parameters of the findings route.
		Response<FindingsWithCount> response = RestClientUtils.request(getRetrofitClient(),
				IRetrofit60MelnevoApi.class,
				api -> api.getFindings(publicProjectId, Uris.asTimestampQueryParameter(commit), uniformPath,
						includeChangedCodeFindings, recursive, fetchAll, caseInsensitivePath));
		FindingsWithCount findings = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new ProjectNotFoundException(publicProjectId)));

		// An empty result may also mean that the requested branch does not exist, so check it explicitly
		Optional<String> branch = commit.getBranchName();
		// The branch check runs only when a branch was named and nothing was found, so non-empty
		// results need no second request.
		if (branch.isPresent() && findings.getFindings().isEmpty()) {
			// For example, zero findings on branch "feature" while the project lists only "main"
			// throws BranchNotFoundException("feature"); if "feature" is listed, the empty result
			// is returned. Missing branch data gives an empty set here, which also throws.
			if (!getActiveBranches(publicProjectId).contains(branch.get())) {
				throw new BranchNotFoundException(branch.get());
			}
		}

		return findings;
	}

	/**
	 * No request is sent; every argument is ignored and "6.5" is reported as the version that has
	 * this feature.
	 */
	@Override
	public IdeCheckDescription getCheckDescription(String publicProjectId, Finding finding)
			throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException, CheckDescriptionNotFoundException {
		// Not supported in this API version
		throw new ApiNotSupportedException("finding-type-descriptors", "6.5");
	}

	@Override
	public boolean flagFindingAsFalsePositive(String publicProjectId, String user,
			IIdeIdentifiableFinding finding, long timestamp, String branchName, String rationale)
			throws NetworkExceptionBase {
		// The DTO carries the finding id, timestamp, user and rationale in its nested info object
		// and repeats the id in its id list.
		FindingBlacklistInfo60Dto blacklistInfo = new FindingBlacklistInfo60Dto(finding, timestamp, user, rationale,
				FindingBlacklistInfo60Dto.EFindingBlacklistType.FALSE_POSITIVE);
		// The flag is applied at the head of the given branch, encoded the same way as the
		// findings commit parameter.
		String commit = Uris.asTimestampQueryParameter(IdeCommit.head(branchName));
		Response<Void> response = RestClientUtils.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.flagFindingAsFalsePositive(publicProjectId, blacklistInfo, commit, "add"));
		// A 404 reports false instead of throwing; other failures go to
		// throwExceptionForErrorCode, and success returns true.
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return false;
			}
			throwExceptionForErrorCode(response, serverUrl);
		}
		return true;
	}

	@Override
	public boolean flagFindingAsTolerated(String publicProjectId, String user,
			IIdeIdentifiableFinding finding, long timestamp, String branchName, String rationale)
			throws NetworkExceptionBase {
		// Same flow as the false-positive flag; only the TOLERATION type and the tolerated route
		// differ.
		FindingBlacklistInfo60Dto blacklistInfo = new FindingBlacklistInfo60Dto(finding, timestamp, user, rationale,
				FindingBlacklistInfo60Dto.EFindingBlacklistType.TOLERATION);
		// Like the false-positive flag, it targets the head of the given branch and sends
		// operation "add".
		String commit = Uris.asTimestampQueryParameter(IdeCommit.head(branchName));
		Response<Void> response = RestClientUtils.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.flagFindingAsTolerated(publicProjectId, blacklistInfo, commit, "add"));
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return false;
			}
			throwExceptionForErrorCode(response, serverUrl);
		}
		return true;
	}

	@Override
	public List<ProjectMapping> calculateProjectMappings(String publicProjectId, List<String> paths,
			String branchName) throws NetworkExceptionBase, ProjectNotFoundException {
		// The paths travel as the JSON request body and the branch as a query parameter.
		Response<ProjectMapping60Dto[]> response = RestClientUtils.request(getRetrofitClient(),
				IRetrofit60MelnevoApi.class, api -> api.calculateProjectMappings(publicProjectId, paths, branchName));
		// A 404 means the project is unknown; the mapped list keeps the server's array order, one
		// ProjectMapping per element.
		ProjectMapping60Dto[] projectMappings = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new ProjectNotFoundException(publicProjectId)));
		// Convert data class to public class
		return Arrays.stream(projectMappings).map(
						projectMapping -> new ProjectMapping(
								projectMapping.fullFilePath,
								projectMapping.projectId,
								projectMapping.from,
								projectMapping.to))
				.collect(Collectors.toList());
	}

	@Override
	public Set<String> getFileExtensionsForProject(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
		// The array of extensions is converted to a set; a 404 becomes ProjectNotFoundException.
		Response<String[]> response = RestClientUtils.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.getFileExtensionsForProject(publicProjectId));
		return ServiceClientUtils.arrayToSet(ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new ProjectNotFoundException(publicProjectId))));
	}

	@Override
	public boolean hasValidLicense() throws NetworkExceptionBase {
		Response<String> response = RestClientUtils.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				IRetrofit60MelnevoApi::getHealthStatus);
		// Uses the status check without the server URL.
		String healthStatus = ensureNotNull(ensureResponseIsSuccessful(response));
		// The license counts as valid if the health text contains either marker, ignoring case: a
		// text with "License Warning: License will expire in less than" still returns true, while
		// text with neither marker returns false.
		return StringUtils.containsAnyIgnoreCase(healthStatus,
				"LICENSE OK", "License Warning: License will expire in less than");
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(String publicProjectId)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// A 404 maps to ProjectNotFoundException for the given project id.
		Response<String> response = RestClientUtils.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.resolveMelnevoIdToSapSystemID(publicProjectId));
		return ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new ProjectNotFoundException(publicProjectId)));
	}

	@Override
	public String synchronizeAbapProjects(String sapSystemId) throws NetworkExceptionBase, SAPSystemNotFoundException {
		Response<String> response = RestClientUtils.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.synchronizeAbapProjects(sapSystemId));
		// A 404 here means the SAP system id is unknown, reported as SAPSystemNotFoundException.
		return ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new SAPSystemNotFoundException(sapSystemId)));
	}

	@Override
	public boolean isSynchronizingAbapProjects(String sapSystemId, String updateId) throws NetworkExceptionBase {
		// The status query takes the updateId alongside the same SAP system id; no 404 mapping is
		// given, so every failure goes through the plain status check.
		Response<Boolean> response = RestClientUtils.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.isSynchronizingAbapProjects(sapSystemId, updateId));
		return ensureNotNull(ensureResponseIsSuccessful(response));
	}

	protected <R> Response<R> executeWithLicenseCheck(
			ICheckedSupplier<Response<R>, NetworkExceptionBase> serviceCall, String message)
			throws NetworkExceptionBase {
		// The license check precedes the call, so with an invalid license the service call never
		// runs and only the health-check request is sent.
		if (!disableLicenseCheckForTesting && !hasValidLicense()) {
			// URI.create throws IllegalArgumentException if serverUrl is not a valid URI, before
			// the license exception is built.
			throw new LicenseExpiredException(URI.create(serverUrl), message);
		}
		return serviceCall.get();
	}

	/**
	 * This API method is only available since 6.7
	 */
	@Override
	public PreCommitResult requestPreCommit3Result(
			String publicProjectId,
			String branch,
			PreCommitUploadData uploadData)
			throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException {
		// No request is sent and every argument is ignored; callers must handle
		// ApiNotSupportedException or use a client for a newer API.
		throw new ApiNotSupportedException("pre-commit3", "6.7");
	}

	/**
	 * This API method is only available since 6.7
	 */
	@Override
	public PreCommitResult pollPreCommit3Result(
			String publicProjectId,
			String token,
			Collection<String> allUniformPaths)
			throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException {
		// Throws before any network call, reporting the same feature name and version as
		// requestPreCommit3Result.
		throw new ApiNotSupportedException("pre-commit3", "6.7");
	}

	/**
	 * This API method is only available since 6.7
	 */
	@Override
	public boolean clearPreCommitBranch(String publicProjectId, String commit, String branch)
			throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException {
		// Throws before any network call, reporting the same feature name and version as the other
		// two pre-commit3 methods.
		throw new ApiNotSupportedException("pre-commit3", "6.7");
	}

	/**
	 * Interface for Retrofit relying on Melnevo's REST APIs.
	 */
	@SuppressWarnings("unused")
	private interface IRetrofit60MelnevoApi {
		/**
		 * Route paths have no leading slash, so Retrofit resolves them against the base URL of the
		 * client built from the server URL.
		 */
		@GET("api/v6.0/version")
		Call<ServiceApiInfo> getServiceApiInfo();

		@GET("api/v6.0/projects")
		Call<List<ProjectInfo60Dto>> getProjects();

		@GET("api/v6.0/projects/{publicProjectId}/branches")
		Call<BranchesInfo60Dto> getBranchesInfo(@Path("publicProjectId") String publicProjectId);

		@GET("api/v6.0/projects/{publicProjectId}/source-code-download/{uniformPath}")
		Call<String> getSourceCode(@Path("publicProjectId") String publicProjectId,
				@Path("uniformPath") String uniformPath, @Query("t") String commit,
				@Query("expectFileUnknown") boolean expectFileUnknown);

		/**
		 * Every flag is sent as a query parameter whose name differs from the Java parameter, so
		 * renaming a query string changes what the server receives.
		 */
		@GET("api/v6.0/projects/{publicProjectId}/findings/list/with-count")
		Call<FindingsWithCount> getFindings(@Path("publicProjectId") String publicProjectId,
				@Query("t") String commit, @Query("uniform-path") String uniformPath,
				@Query("include-changed-code-findings") boolean includeChangedCodeFindings,
				@Query("recursive") boolean recursive,
				@Query("all") boolean fetchAll,
				@Query("case-insensitive-path") boolean caseInsensitivePath
		);

		/**
		 * The operation travels as a query parameter; both flag methods send "add".
		 */
		@PUT("api/v6.0/projects/{publicProjectId}/findings/false-positive")
		Call<Void> flagFindingAsFalsePositive(
				@Path("publicProjectId") String publicProjectId,
				@Body FindingBlacklistInfo60Dto blacklistInfo,
				@Query("t") String commit,
				@Query("operation") String operation
		);

		@PUT("api/v6.0/projects/{publicProjectId}/findings/tolerated")
		Call<Void> flagFindingAsTolerated(
				@Path("publicProjectId") String publicProjectId,
				@Body FindingBlacklistInfo60Dto blacklistInfo,
				@Query("t") String commit,
				@Query("operation") String operation
		);

		/**
		 * POST because the list of paths is sent as the request body.
		 */
		@POST("api/v6.0/projects/{publicProjectId}/auto-prefix-mappings")
		Call<ProjectMapping60Dto[]> calculateProjectMappings(
				@Path("publicProjectId") String publicProjectId,
				@Body List<String> paths,
				@Query("branch") String branchName
		);

		@GET("api/v6.0/projects/{publicProjectId}/file-extensions")
		Call<String[]> getFileExtensionsForProject(
				@Path("publicProjectId") String publicProjectId
		);

		@GET("api/v6.0/sap-system-id-by-project/{publicProjectId}")
		Call<String> resolveMelnevoIdToSapSystemID(
				@Path("publicProjectId") String publicProjectId
		);

		/**
		 * POST starts the synchronization and its string reply is the body returned by
		 * synchronizeAbapProjects.
		 */
		@POST("api/v6.0/sap-sysid-projects/{sapSystemId}/update")
		Call<String> synchronizeAbapProjects(@Path("sapSystemId") String sapSystemId);

		@GET("api/v6.0/sap-sysid-projects/{sapSystemId}/is-updating/{updateId}")
		Call<Boolean> isSynchronizingAbapProjects(@Path("sapSystemId") String sapSystemId, @Path("updateId") String updateId);

		/**
		 * Plain-text health report that hasValidLicense searches for license markers.
		 */
		@GET("api/v6.0/health-check")
		Call<String> getHealthStatus();
	}
}

/*
 * Implements the IDE service client against a server's 6.0 REST API, using the Retrofit interface
 * declared at the end of the class. Each public operation sends one request through
 * RestClientUtils.request on the base class's Retrofit client. It then turns the HTTP response
 * into a value or a typed exception, and each operation chooses what a 404 means: an empty result,
 * false, null or a not-found exception. The static create method fetches the server's API info
 * with a separate client before it constructs the instance. Pre-commit upload and pre-commit
 * result retrieval first query the health-check endpoint and stop on an invalid license unless the
 * testing flag is set. Operations this client never sends throw ApiNotSupportedException, which
 * names the feature and a version string.
 */
package com.melnevo.ide.commons.client.impl.v60;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.RestClientUtils;
import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.LicenseExpiredException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.ResourceNotFoundException;
import com.melnevo.ide.commons.client.exceptions.SAPSystemNotFoundException;
import com.melnevo.ide.commons.client.exceptions.UniformPathNotFoundException;
import com.melnevo.ide.commons.client.impl.MelnevoIdeServiceClientBase;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.util.ICheckedSupplier;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.Legacy64BranchesInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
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
 * Subclasses can use the protected constructor to supply their own ServiceApiInfo and to set the
 * license-check flag, which create always passes as false.
 */
public class Melnevo60IdeServiceClient extends MelnevoIdeServiceClientBase {

	/** The server API version supported by this client. */
	private static final Version VERSION_6_0 = new Version(6, 0);

	/**
	 * When true, executeWithLicenseCheck sends no health-check request before the pre-commit
	 * calls. It is fixed at construction.
	 */
	private final boolean disableLicenseCheckForTesting;

	/**
	 * Queries the server's API info and creates a {@link IIdeServiceClient} that talks to the server via the 6.0 API.
	 */
	public static IIdeServiceClient create(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents) throws NetworkExceptionBase {
		// The API info is needed before the instance exists. That is why getServiceApiInfo is
		// static and builds its own Retrofit client from the same URL, credentials and user
		// agents.
		return new Melnevo60IdeServiceClient(serverUrl, authenticationInfo, userAgents,
				getServiceApiInfo(serverUrl, authenticationInfo, userAgents), false);
	}

	protected Melnevo60IdeServiceClient(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents, ServiceApiInfo serviceApiInfo, boolean disableLicenseCheckForTesting)
			throws NetworkExceptionBase {
		super(serverUrl, authenticationInfo, userAgents, serviceApiInfo);
		this.disableLicenseCheckForTesting = disableLicenseCheckForTesting;
	}

	protected static ServiceApiInfo getServiceApiInfo(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents) throws NetworkExceptionBase {
		Response<ServiceApiInfo> response = RestClientUtils.request(
				RestClientUtils.createRetrofitClient(serverUrl, authenticationInfo, userAgents),
				IRetrofit60MelnevoApi.class, IRetrofit60MelnevoApi::getServiceApiInfo);
		// The response is first checked for success against the server URL, then its body goes
		// through ensureNotNull before it reaches the constructor.
		return ensureNotNull(ensureResponseIsSuccessful(response, serverUrl));
	}

	@Override
	protected Version getUsedApiVersion() {
		// Always 6.0, whatever the server reports in its ServiceApiInfo.
		return VERSION_6_0;
	}

	@Override
	public Set<String> getProjects() throws NetworkExceptionBase {
		Response<List<ProjectInfo60Dto>> response = RestClientUtils.request(getRetrofitClient(),
				IRetrofit60MelnevoApi.class, IRetrofit60MelnevoApi::getProjects);
		if (!response.isSuccessful()) {
			// A 404 on the project list counts as having no projects rather than as an error. Any
			// other failure goes to throwExceptionForErrorCode.
			if (response.code() == 404) {
				return Collections.emptySet();
			}
			throwExceptionForErrorCode(response, serverUrl);
		}
		List<ProjectInfo60Dto> projectInfos = response.body();
		// A successful response without a body also yields an empty set.
		if (projectInfos == null) {
			return Collections.emptySet();
		}
		// Only each project's id is kept, and collecting into a set drops duplicate ids.
		return projectInfos.stream().map(projectInfo -> projectInfo.id).collect(Collectors.toSet());
	}

	@Override
	public Set<String> getActiveBranches(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
		// Uses the same branches request as getDefaultBranch. When no branches info comes back,
		// the result is an empty set instead of an exception.
		Legacy64BranchesInfo branchesInfo = getBranchesInfo(publicProjectId);
		if (branchesInfo == null) {
			return Collections.emptySet();
		}
		// Copied into an immutable set, so callers cannot change the returned branch names.
		return ImmutableSet.copyOf(branchesInfo.getActiveBranchNames());
	}

	@Override
	public @Nullable String getDefaultBranch(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
		Legacy64BranchesInfo branchesInfo = getBranchesInfo(publicProjectId);
		if (branchesInfo == null) {
			return null;
		}
		return branchesInfo.getDefaultBranchName();
	}

	/**
	 * Both branch methods go through here. The result can be null, and each caller checks for that
	 * before using it.
	 */
	private Legacy64BranchesInfo getBranchesInfo(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
		Response<Legacy64BranchesInfo> response = RestClientUtils.request(getRetrofitClient(),
				IRetrofit60MelnevoApi.class, api -> api.getBranchesInfo(publicProjectId));
		// A ProjectNotFoundException built from this project id is handed to the base-class helper
		// for the 404 case.
		return ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId));
	}

	@Override
	public @Nullable String getSourceCode(String publicProjectId, String uniformPath, CommitDescriptor commitDescriptor)
			throws NetworkExceptionBase, ResourceNotFoundException {
		Response<String> response = RestClientUtils.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.getSourceCode(publicProjectId, uniformPath, commitDescriptor.toServiceCallFormat(), true));
		// A 404 is told apart by reading the error body. Text containing the uniform-path marker
		// means the file is unknown; any other text is reported as a missing project.
		if (response.code() == 404) {
			// try-with-resources closes the error body once it has been read. A 404 with no error
			// body falls back to a ResourceNotFoundException carrying the HTTP message.
			try (ResponseBody responseBody = response.errorBody()) {
				if (responseBody == null) {
					throw new ResourceNotFoundException(response.message());
				}
				String errorResponse = responseBody.string();
				if (errorResponse.contains("No code found for uniform path:")) {
					throw new UniformPathNotFoundException(uniformPath);
				} else {
					throw new ProjectNotFoundException(publicProjectId);
				}
			} catch (IOException e) {
				// An IOException while reading the error body is wrapped as a
				// ResourceNotFoundException.
				throw new ResourceNotFoundException(e);
			}
		}
		// Only 404 is handled above. Any other unsuccessful status is thrown as an error.
		if (!response.isSuccessful()) {
			throwExceptionForErrorCode(response, serverUrl);
		}
		// The body can be null even on success, which is why the method is marked @Nullable.
		return response.body();
	}

	@Override
	public FindingsWithCount getFindings(String publicProjectId, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings) throws NetworkExceptionBase,
			ProjectNotFoundException, BranchNotFoundException {
		// The non-recursive variant sends recursive false and fetchAll true.
		return getFindings(publicProjectId, uniformPath, caseInsensitivePath, commitDescriptor, baseline,
				includeChangedCodeFindings, false, true);
	}

	@Override
	public FindingsWithCount getFindingsRecursive(String publicProjectId, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// The recursive variant sends recursive true and fetchAll false, so the two public
		// variants differ only in these two flags.
		return getFindings(publicProjectId, uniformPath, caseInsensitivePath, commitDescriptor, baseline,
				includeChangedCodeFindings, true, false);
	}

	private FindingsWithCount getFindings(String publicProjectId, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings, boolean recursive,
			boolean fetchAll) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		Response<FindingsWithCount> response = RestClientUtils.request(getRetrofitClient(),
				IRetrofit60MelnevoApi.class, api -> api.getFindings(publicProjectId, commitDescriptor.toServiceCallFormat(),
						uniformPath, baseline, includeChangedCodeFindings, recursive, fetchAll, caseInsensitivePath));
		FindingsWithCount findings = ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId)));
		// An empty finding list is ambiguous, so only in that case a second request fetches the
		// active branches. If the requested branch is not among them, a missing branch is
		// reported. Example: asking for branch feature, getting zero findings while the active
		// branches are {main}, throws BranchNotFoundException for feature. When the server returns
		// no branches info, the set is empty and the exception is thrown too.
		if (findings.getFindings().isEmpty() && !getActiveBranches(publicProjectId).contains(commitDescriptor.getBranchName())) {
			throw new BranchNotFoundException(commitDescriptor.getBranchName());
		}
		return findings;
	}

	@Override
	public IdeCheckDescription getCheckDescription(String publicProjectId, Finding finding)
			throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException, CheckDescriptionNotFoundException {
		// Always throws: this client sends no request for check descriptions. The exception names
		// the feature finding-type-descriptors and the version 6.5.
		throw new ApiNotSupportedException("finding-type-descriptors", "6.5");
	}

	@Override
	public boolean flagFindingAsFalsePositive(String publicProjectId, String user, IIdeIdentifiableFinding finding, long timestamp,
			String branchName, String rationale) throws NetworkExceptionBase {
		// The blacklist payload holds the finding, timestamp, user and rationale, typed as
		// FALSE_POSITIVE.
		FindingBlacklistInfo60Dto blacklistInfo = new FindingBlacklistInfo60Dto(finding, timestamp, user, rationale,
				FindingBlacklistInfo60Dto.EFindingBlacklistType.FALSE_POSITIVE);
		// The flag always targets the latest commit on the given branch, never a specific commit.
		String commit = CommitDescriptor.latestOnBranch(branchName).toServiceCallFormat();
		Response<Void> response = RestClientUtils.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.flagFindingAsFalsePositive(publicProjectId, blacklistInfo, commit, "add"));
		if (!response.isSuccessful()) {
			// A 404 returns false instead of throwing. Any other failure goes to
			// throwExceptionForErrorCode, and only a successful response returns true.
			if (response.code() == 404) {
				return false;
			}
			throwExceptionForErrorCode(response, serverUrl);
		}
		return true;
	}

	@Override
	public boolean flagFindingAsTolerated(String publicProjectId, String user, IIdeIdentifiableFinding finding, long timestamp,
			String branchName, String rationale) throws NetworkExceptionBase {
		// Same flow as flagFindingAsFalsePositive, except that the blacklist type is TOLERATION
		// and the request goes to the tolerated endpoint.
		FindingBlacklistInfo60Dto blacklistInfo = new FindingBlacklistInfo60Dto(finding, timestamp, user, rationale,
				FindingBlacklistInfo60Dto.EFindingBlacklistType.TOLERATION);
		String commit = CommitDescriptor.latestOnBranch(branchName).toServiceCallFormat();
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
	public List<ProjectMapping> calculateProjectMappings(String publicProjectId, List<String> paths, String branchName)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// The paths are sent as the POST body and the branch as a query parameter. The returned
		// array becomes a list through ServiceClientUtils.arrayToList.
		Response<ProjectMapping[]> response = RestClientUtils.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.calculateProjectMappings(publicProjectId, paths, branchName));
		return ServiceClientUtils
				.arrayToList(ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
						new ProjectNotFoundException(publicProjectId))));
	}

	@Override
	public Set<String> getFileExtensionsForProject(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
		// The returned extension array is turned into a set through ServiceClientUtils.arrayToSet.
		Response<String[]> response = RestClientUtils.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.getFileExtensionsForProject(publicProjectId));
		return ServiceClientUtils
				.arrayToSet(ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
						new ProjectNotFoundException(publicProjectId))));
	}

	@Override
	public List<CommitDescriptor> getCommitsForRevision(String publicProjectId, String revision)
			throws NetworkExceptionBase, ProjectNotFoundException {
		Response<CommitDescriptor[]> response = RestClientUtils.request(getRetrofitClient(),
				IRetrofit60MelnevoApi.class, api -> api.getCommitsForRevision(publicProjectId, revision));
		// The revision is placed in the URL path. The server may return several commit
		// descriptors, and they are passed on as a list.
		CommitDescriptor[] commitsForRevision = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new ProjectNotFoundException(publicProjectId)));
		return ServiceClientUtils
				.arrayToList(commitsForRevision);
	}

	@Override
	public @Nullable PreCommitServerLimits getPreCommitServerLimits() throws NetworkExceptionBase {
		Response<PreCommitServerLimits> response = RestClientUtils.request(getRetrofitClient(),
				IRetrofit60MelnevoApi.class, IRetrofit60MelnevoApi::getPreCommitServerLimits);
		if (!response.isSuccessful()) {
			// A 404 returns null instead of an exception, hence the @Nullable return type. A
			// successful response still has its body passed through ensureNotNull.
			if (response.code() == 404) {
				return null;
			}
			throwExceptionForErrorCode(response, serverUrl);
		}
		return ensureNotNull(response.body());
	}

	@Override
	public String uploadPreCommitData(String publicProjectId, CommitDescriptor baseCommit, PreCommitUploadData data)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// The upload is wrapped in a supplier so that executeWithLicenseCheck can run the health
		// check first and send the data only afterwards. handleFilePathsCaseInsensitive is always
		// sent as true.
		ICheckedSupplier<Response<String>, NetworkExceptionBase> uploadPrecommitData = () -> RestClientUtils
				.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
						api -> api.uploadPreCommitData(publicProjectId, baseCommit.toServiceCallFormat(), true, data));
		Response<String> response = executeWithLicenseCheck(uploadPrecommitData,
				"Pre-commit upload aborted due to an invalid license");
		// The string in the upload response body is what this method returns to its caller.
		return ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId)));
	}

	@Override
	public Optional<FindingDelta> getPreCommitResult(String publicProjectId)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// Wrapped in a supplier for the same reason as the upload: the license is checked before
		// the result is requested.
		ICheckedSupplier<Response<FindingDelta>, NetworkExceptionBase> getPreCommitResult = () -> RestClientUtils
				.request(getRetrofitClient(), IRetrofit60MelnevoApi.class, api -> api.getPreCommitResult(publicProjectId));
		Response<FindingDelta> response = executeWithLicenseCheck(getPreCommitResult,
				"Pre-commit findings could not be retrieved due to an invalid license");
		// A successful response without a body becomes Optional.empty rather than failing.
		return Optional.ofNullable(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new ProjectNotFoundException(publicProjectId)));
	}

	@Override
	public List<String> getBaselines(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
		Response<BaselineInfo[]> response = RestClientUtils.request(getRetrofitClient(),
				IRetrofit60MelnevoApi.class, api -> api.getBaselines(publicProjectId));
		BaselineInfo[] baselineInfos = ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId)));
		// Only each baseline's name is kept, in the order of the server's array.
		return Arrays.stream(baselineInfos).map(BaselineInfo::getName).collect(Collectors.toList());
	}

	@Override
	public boolean hasValidLicense() throws NetworkExceptionBase {
		Response<String> response = RestClientUtils.request(getRetrofitClient(),
				IRetrofit60MelnevoApi.class, IRetrofit60MelnevoApi::getHealthStatus);
		// The health-check body is plain text, and it has to be present for the check that
		// follows.
		String healthStatus = ensureNotNull(ensureResponseIsSuccessful(response));
		// The license counts as valid when the status text contains either phrase, ignoring case.
		// For example, a status containing license ok matches. A status with neither phrase
		// returns false.
		return StringUtils.containsAnyIgnoreCase(healthStatus, "LICENSE OK", "License Warning: License will expire in less than");
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
		Response<String> response = RestClientUtils.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.resolveMelnevoIdToSapSystemID(publicProjectId));
		// The SAP system id for the project comes back as the response body string. A 404 is
		// reported as a missing project.
		return ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId)));
	}

	@Override
	public String synchronizeAbapProjects(String sapSystemId) throws NetworkExceptionBase, SAPSystemNotFoundException {
		Response<String> response = RestClientUtils.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.synchronizeAbapProjects(sapSystemId));
		// Here the 404 exception names the SAP system id instead of a project.
		return ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new SAPSystemNotFoundException(sapSystemId)));
	}

	@Override
	public boolean isSynchronizingAbapProjects(String sapSystemId, String updateId) throws NetworkExceptionBase {
		Response<Boolean> response = RestClientUtils.request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.isSynchronizingAbapProjects(sapSystemId, updateId));
		// The body is a Boolean saying whether the update with the given id is still running. It
		// goes through ensureNotNull after the success check.
		return ensureNotNull(ensureResponseIsSuccessful(response));
	}

	/**
	 * Performs the given service call after checking via the {@code health-check} endpoint that the server has a valid
	 * license, unless the license check is disabled for testing. Otherwise the service call is aborted.
	 */
	protected <R> Response<R> executeWithLicenseCheck(
			ICheckedSupplier<Response<R>, NetworkExceptionBase> serviceCall, String message) throws NetworkExceptionBase {
		// The testing flag is checked first, so when it is set hasValidLicense is never called and
		// no health-check request is sent. An invalid license throws LicenseExpiredException with
		// the server URL and the caller's message, and the service call is never made.
		if (!disableLicenseCheckForTesting && !hasValidLicense()) {
			throw new LicenseExpiredException(URI.create(serverUrl), message);
		}
		// Only here does the wrapped request actually run, so each licensed operation costs two
		// requests when the check is enabled.
		return serviceCall.get();
	}

	@Override
	public PreCommitResult requestPreCommit3Result(String publicProjectId, String branch, PreCommitUploadData uploadData) throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException {
		// This and the next two methods always throw for the pre-commit3 feature, naming version
		// 6.7.
		throw new ApiNotSupportedException("pre-commit3", "6.7");
	}

	@Override
	public PreCommitResult pollPreCommit3Result(String publicProjectId, String token, Collection<String> allUniformPaths) throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException {
		// Always throws, so a token from requestPreCommit3Result can never reach this client.
		throw new ApiNotSupportedException("pre-commit3", "6.7");
	}

	@Override
	public boolean clearPreCommitBranch(String publicProjectId, String commit, String branch) throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException {
		// Always throws; no branch is cleared through this client.
		throw new ApiNotSupportedException("pre-commit3", "6.7");
	}

	/**
	 * Retrofit generates the implementation from these annotations. Each path is resolved against
	 * the client's base URL and starts with api/v6.0.
	 */
	@SuppressWarnings({"unused"})
	private interface IRetrofit60MelnevoApi {

		@GET("api/v6.0/version")
		Call<ServiceApiInfo> getServiceApiInfo();

		@GET("api/v6.0/projects")
		Call<List<ProjectInfo60Dto>> getProjects();

		@GET("api/v6.0/projects/{publicProjectId}/branches")
		Call<Legacy64BranchesInfo> getBranchesInfo(@Path("publicProjectId") String project);

		// With encoded = true, Retrofit inserts the uniform path unchanged, so its slashes remain
		// path separators. Callers must therefore pass a value that is already URL-encoded.
		@GET("api/v6.0/projects/{publicProjectId}/source-code-download/{uniformPath}")
		Call<String> getSourceCode(@Path("publicProjectId") String project, @Path(value = "uniformPath", encoded = true) String uniformPath,
				@Query("t") String commit, @Query("expectFileUnknown") boolean expectFileUnknown);

		// Each query name corresponds to a parameter of the private getFindings method, including
		// the recursive and all flags.
		@GET("api/v6.0/projects/{publicProjectId}/findings/list/with-count")
		Call<FindingsWithCount> getFindings(@Path("publicProjectId") String project, @Query("t") String commit,
				@Query("uniform-path") String uniformPath, @Query("baseline") String baseline,
				@Query("include-changed-code-findings") boolean includeChangedCodeFindings,
				@Query("recursive") boolean recursive, @Query("all") boolean fetchAll,
				@Query("case-insensitive-path") boolean caseInsensitivePath);

		// The finding is sent in the JSON body. The commit and the operation, which is add in both
		// callers, travel as query parameters.
		@PUT("api/v6.0/projects/{publicProjectId}/findings/false-positive")
		Call<Void> flagFindingAsFalsePositive(@Path("publicProjectId") String project,
				@Body FindingBlacklistInfo60Dto findingBlacklistInfo60Dto, @Query("t") String commit,
				@Query("operation") String operation);

		@PUT("api/v6.0/projects/{publicProjectId}/findings/tolerated")
		Call<Void> flagFindingAsTolerated(@Path("publicProjectId") String project,
				@Body FindingBlacklistInfo60Dto findingBlacklistInfo60Dto, @Query("t") String commit,
				@Query("operation") String operation);

		@POST("api/v6.0/projects/{publicProjectId}/auto-prefix-mappings")
		Call<ProjectMapping[]> calculateProjectMappings(@Path("publicProjectId") String project, @Body List<String> paths,
				@Query("branch") String branchName);

		@GET("api/v6.0/projects/{publicProjectId}/file-extensions")
		Call<String[]> getFileExtensionsForProject(@Path("publicProjectId") String projectId);

		@GET("api/v6.0/projects/{publicProjectId}/revision/{revision}/commits")
		Call<CommitDescriptor[]> getCommitsForRevision(@Path("publicProjectId") String project,
				@Path("revision") String revision);

		@GET("api/v6.0/pre-commit/server-limits")
		Call<PreCommitServerLimits> getPreCommitServerLimits();

		// The base commit is part of the path rather than a query parameter, and the upload data
		// is the request body.
		@POST("api/v6.0/projects/{publicProjectId}/pre-commit/{baseCommit}")
		Call<String> uploadPreCommitData(@Path("publicProjectId") String project, @Path("baseCommit") String baseCommit,
				@Query("handleFilePathsCaseInsensitive") boolean handleFilePathsCaseInsensitive,
				@Body PreCommitUploadData data);

		@GET("api/v6.0/projects/{publicProjectId}/pre-commit")
		Call<FindingDelta> getPreCommitResult(@Path("publicProjectId") String project);

		@GET("api/v6.0/projects/{publicProjectId}/baselines")
		Call<BaselineInfo[]> getBaselines(@Path("publicProjectId") String project);

		@GET("api/v6.0/sap-system-id-by-project/{publicProjectId}")
		Call<String> resolveMelnevoIdToSapSystemID(@Path("publicProjectId") String project);

		// POST starts a synchronization. The returned string is the update id that
		// isSynchronizingAbapProjects later polls with.
		@POST("api/v6.0/sap-sysid-projects/{sapSystemId}/update")
		Call<String> synchronizeAbapProjects(@Path("sapSystemId") String sapSystemId);

		@GET("api/v6.0/sap-sysid-projects/{sapSystemId}/is-updating/{updateId}")
		Call<Boolean> isSynchronizingAbapProjects(@Path("sapSystemId") String sapSystemId, @Path("updateId") String updateId);

		// Returns the plain-text status that hasValidLicense searches for its license phrases.
		@GET("api/v6.0/health-check")
		Call<String> getHealthStatus();
	}
}

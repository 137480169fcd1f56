/*
 * Talks to the server's v6.7 REST API on behalf of IDE plugins: each public method builds a call
 * through the private Retrofit interface, sends it with the inherited request helper, checks the
 * HTTP status and converts the DTO body into an IDE model type. Creating a client takes two steps:
 * create first queries the server's supported API version range through a static request, then
 * passes that range to the constructor. The pre-commit operations go through
 * executeWithLicenseCheck, which asks the health-check endpoint before sending the actual call.
 * Most project-scoped methods turn a 404 into a ProjectNotFoundException, while the flagging
 * methods turn it into a false return value.
 */
package com.melnevo.ide.commons.client.impl.v67;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.Uris;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.LicenseExpiredException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.SAPSystemNotFoundException;
import com.melnevo.ide.commons.client.impl.MelnevoIdeServiceClientBase;
import com.melnevo.ide.commons.client.impl.v67.dtos.BranchesInfo67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.FindingBlacklistInfo67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.FindingTypeDescription67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.FindingsWithCount67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.PreCommit3Result67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.PreCommitServerLimits67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.PreCommitUploadData67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.ProjectInfo67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.ProjectMapping67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.ServiceApiInfo67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.MelnevoVersion67Dto;
import com.melnevo.ide.commons.client.impl.v67.dtos.Version67DtoConversionUtils;
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.ProjectMapping;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.AuthenticationInfo;
import com.melnevo.ide.commons.util.MelnevoVersion;
import com.melnevo.ide.commons.util.MelnevoVersionRange;
import com.melnevo.ide.commons.util.function.ICheckedSupplier;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Concrete implementation of the Melnevo core API (v6.7) to be consumed by the different IDE
 * implementations.
 */
public class Melnevo67IdeServiceClient extends MelnevoIdeServiceClientBase {

	/** The Melnevo API version for which this implementation is intended. */
	private static final MelnevoVersion VERSION_6_7 = new MelnevoVersion(6, 7, 0);

	/**
	 * Pattern to match a valid license of the Melnevo server based on the healthCheck response.
	 */
	private static final Pattern VALID_LICENSE_HEALTH_STATUS = Pattern.compile(".*(LICENSE OK|License Warning: License will expire in less than).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Whether to disable the license check (i.e. only required by IDE integration tests) */
	private final boolean disableLicenseCheckForTesting;

	/**
	 * Instantiates a new client for the given server URL and credentials or throws an exception if the Melnevo API
	 * is not reachable by the client.
	 */
	public static IIdeServiceClient create(URI server, AuthenticationInfo authenticationInfo, ImmutableList<String> userAgents,
										   INotificationService notificationService) throws NetworkExceptionBase {
		// The version query runs before any instance exists, so it uses the static request
		// overload that takes the server, credentials and user agents explicitly.
		MelnevoVersionRange serverSupportedApiVersions = queryServerSupportedApiVersions(server, authenticationInfo,
				userAgents, notificationService);
		// Public creation always enables the license check by passing false; only the protected
		// constructor lets a subclass disable it.
		return new Melnevo67IdeServiceClient(server, authenticationInfo, userAgents, serverSupportedApiVersions, false, notificationService);
	}

	/**
	 * Constructor.
	 */
	protected Melnevo67IdeServiceClient(URI server, AuthenticationInfo authenticationInfo,
										  ImmutableList<String> userAgents, MelnevoVersionRange serverSupportedApiVersions,
										  boolean disableLicenseCheckForTesting, INotificationService notificationService) throws NetworkExceptionBase {
		// The base class receives the version range from the caller, so this constructor itself
		// sends no request.
		super(server, authenticationInfo, userAgents, serverSupportedApiVersions, notificationService);
		// Read by executeWithLicenseCheck on every pre-commit call; when true, the health-check
		// request is skipped entirely.
		this.disableLicenseCheckForTesting = disableLicenseCheckForTesting;
	}

	/**
	 * Retrieves the range of API versions supported by the server.
	 */
	protected static MelnevoVersionRange queryServerSupportedApiVersions(URI server,
																		   AuthenticationInfo authenticationInfo, ImmutableList<String> userAgents,
																		   INotificationService notificationService) throws NetworkExceptionBase {
		// The method reference is applied to the Retrofit proxy for IRetrofit67MelnevoApi, which
		// sends GET api/v6.7/version.
		Response<ServiceApiInfo67Dto> response = request(server, authenticationInfo, userAgents,
				IRetrofit67MelnevoApi.class, IRetrofit67MelnevoApi::getServiceApiInfo, notificationService);
		// This overload also receives the server URI, because the static context has no instance
		// field to fall back on.
		ServiceApiInfo67Dto serviceApiInfo = ensureResponseIsSuccessful(response, server);
		// The range's bounds are the server's minimum and maximum API versions, for example 6.0.0
		// to 6.9.0.
		return new MelnevoVersionRange(convertVersion(serviceApiInfo.minApiVersion),
				convertVersion(serviceApiInfo.maxApiVersion));
	}

	/**
	 * Copies the three components one to one, so a DTO holding 6, 7 and 0 becomes
	 * MelnevoVersion(6, 7, 0).
	 */
	private static MelnevoVersion convertVersion(MelnevoVersion67Dto versionDto) {
		return new MelnevoVersion(versionDto.major, versionDto.minor, versionDto.patch);
	}

	@Override
	protected MelnevoVersion getUsedApiVersion() {
		// The same constant appears in every path of the Retrofit interface, so this version and
		// the URLs must change together.
		return VERSION_6_7;
	}

	/**
	 * Executes a given service call if the server has a valid license (or the license check is disabled).
	 * Otherwise a {@link LicenseExpiredException} will be thrown.
	 */
	protected <R> Response<R> executeWithLicenseCheck(ICheckedSupplier<Response<R>, NetworkExceptionBase> serviceCall, String errorMessage) throws NetworkExceptionBase {
		// The check short-circuits: if the flag is set, hasValidLicense is never called and no
		// health-check request is sent. Otherwise the license request runs first, and the supplied
		// call only runs after it returns true.
		if (disableLicenseCheckForTesting || hasValidLicense()) {
			return serviceCall.get();
		} else {
			// The service call is never sent in this branch, because the supplier is evaluated
			// lazily.
			throw new LicenseExpiredException(server, errorMessage);
		}
	}

	@Override
	public Set<String> getProjects() throws NetworkExceptionBase {
		// Sends GET api/v6.7/projects with no parameters.
		Response<List<ProjectInfo67Dto>> response = request(IRetrofit67MelnevoApi.class, IRetrofit67MelnevoApi::getProjects);
		if (!response.isSuccessful()) {
			// A 404 here means no projects rather than an error, so callers get an empty set, the
			// same as for a null body.
			if (response.code() == 404) {
				return Collections.emptySet();
			}
			throwExceptionForErrorCode(response, server);
		}
		List<ProjectInfo67Dto> projectInfos = response.body();
		if (projectInfos == null) {
			return Collections.emptySet();
		} else {
			// Only the ids are kept, and collecting them into a set drops duplicates; for example,
			// two entries with id "a" give a set of size one.
			return projectInfos.stream().map(projectInfo -> projectInfo.id).collect(Collectors.toSet());
		}
	}

	@Override
	public Set<String> getActiveBranches(String publicProjectId)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// The lambda captures the project id, which Retrofit places into the {projectId} path
		// segment.
		Response<BranchesInfo67Dto> response = request(IRetrofit67MelnevoApi.class, api -> api.getActiveBranches(publicProjectId));

		// The ProjectNotFoundException is built up front and passed along as the exception to use
		// for a 404 response.
		BranchesInfo67Dto branchesInfo = ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId)));

		// The branches are copied into a new mutable HashSet, so callers can change the result
		// without touching the DTO.
		return new HashSet<>(branchesInfo.getLiveBranches());
	}


	@Override
	public String getDefaultBranch(String publicProjectId) throws NetworkExceptionBase, ProjectNotFoundException {
		// The body is declared as a plain String, so the response holds the default branch name as
		// the server sends it.
		Response<String> response = request(IRetrofit67MelnevoApi.class,
				api -> api.getDefaultBranch(publicProjectId));
		return ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId)));
	}


	@Override
	public String resolveMelnevoIdToSapSystemID(String publicProjectId)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// The project id maps to the {publicProjectId} segment of the sap-system-id-by-project
		// endpoint; a 404 is reported as ProjectNotFoundException.
		Response<String> response = request(IRetrofit67MelnevoApi.class,
				api -> api.resolveMelnevoIdToSapSystemID(publicProjectId));
		return ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId)));
	}

	@Override
	public String synchronizeAbapProjects(String sapSystemId) throws NetworkExceptionBase, SAPSystemNotFoundException {
		// Sends a POST with no body; here a 404 is reported as SAPSystemNotFoundException for the
		// given SAP system id rather than as a project error.
		Response<String> response = request(IRetrofit67MelnevoApi.class,
				api -> api.synchronizeAbapProjects(sapSystemId));
		return ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new SAPSystemNotFoundException(sapSystemId)));
	}

	@Override
	public boolean isSynchronizingAbapProjects(String sapSystemId, String updateId)
			throws NetworkExceptionBase {
		Response<Boolean> response = request(IRetrofit67MelnevoApi.class,
				api -> api.isSynchronizingAbapProjects(sapSystemId, updateId));
		// This endpoint gets no 404-specific exception, and the Boolean body is unboxed into the
		// primitive return value.
		return ensureNotNull(ensureResponseIsSuccessful(response));
	}

	@Override
	public IdeFindingsWithCount getFindings(String publicProjectId, CodePath codePath, boolean caseInsensitivePath, IdeCommit commit, boolean includeChangedCodeFindings) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// A flat lookup sends recursive=false and all=true to the server.
		return getFindings(publicProjectId, codePath, caseInsensitivePath, commit, includeChangedCodeFindings,false, true);
	}

	@Override
	public IdeFindingsWithCount getFindingsRecursive(String publicProjectId, CodePath codePath, boolean caseInsensitivePath, IdeCommit commit, boolean includeChangedCodeFindings) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// A recursive lookup reverses both flags, sending recursive=true and all=false, so the two
		// public variants differ only in these two query parameters.
		return getFindings(publicProjectId, codePath, caseInsensitivePath, commit, includeChangedCodeFindings, true, false);
	}

	private IdeFindingsWithCount getFindings(String publicProjectId, CodePath codePath, boolean caseInsensitivePath, IdeCommit commit, boolean includeChangedCodeFindings, boolean recursive, boolean fetchAll) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// The commit and code path are converted into the "t" and "uniform-path" query parameters
		// by the Uris helpers.
		Response<FindingsWithCount67Dto> response = request(IRetrofit67MelnevoApi.class, api -> api.getFindings(publicProjectId, Uris.asCommitTimestamp(commit), Uris.asUniformPath(codePath), caseInsensitivePath, includeChangedCodeFindings, recursive, fetchAll));
		FindingsWithCount67Dto findings = ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId)));

		// Only the converted result is inspected below, through its findings list.
		IdeFindingsWithCount ideFindings = Version67DtoConversionUtils.convertToIdeFindingsWithCount(findings);
		Optional<String> branch = commit.getBranchName();
		// An empty result is ambiguous: either there are no findings, or the branch is unknown.
		// The extra branches request is sent only in this case, so non-empty results cost a single
		// call.
		if (branch.isPresent() && ideFindings.findings.isEmpty()) {
			// This call can throw ProjectNotFoundException itself. For example, if the branch
			// "feature" is not among the live branches, BranchNotFoundException("feature") is
			// thrown instead of returning an empty result.
			Set<String> activeBranches = getActiveBranches(publicProjectId);
			if (!activeBranches.contains(branch.get())) {
				throw new BranchNotFoundException(branch.get());
			}
		}

		return ideFindings;
	}

	@Override
	public IdeCheckDescription getCheckDescription(String publicProjectId, IdeFinding finding)
			throws NetworkExceptionBase, ProjectNotFoundException, CheckDescriptionNotFoundException {
		// The descriptor endpoint takes a list of type ids, so the single type id is wrapped in a
		// one-element list.
		Response<FindingTypeDescription67Dto[]> response = request(IRetrofit67MelnevoApi.class, api -> api.getCheckDescriptions(publicProjectId, Collections.singletonList(finding.getTypeId())));
		FindingTypeDescription67Dto[] descriptions = ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId)));

		// An empty array means the server knows the project but not this finding type.
		if (descriptions.length == 0) {
			throw new CheckDescriptionNotFoundException(finding.getTypeId());
		}
		// Only the first descriptor is used, which matches the single id that was requested; the
		// server URI is attached to the description.
		return new IdeCheckDescription(descriptions[0].checkName, descriptions[0].description, server);
	}

	@Override
	public boolean flagFindingAsFalsePositive(String publicProjectId, String user, IIdeIdentifiableFinding finding,
											  long timestamp, String branchName, String comment) throws NetworkExceptionBase {
		// The same DTO constructor serves both flagging methods; only the blacklist type argument
		// differs.
		FindingBlacklistInfo67Dto blacklistInfo = new FindingBlacklistInfo67Dto(finding, timestamp, user, comment, FindingBlacklistInfo67Dto.EFindingBlacklistType.FALSE_POSITIVE);
		// Flags always apply to the head of the named branch, turned into the same "t" timestamp
		// format that getFindings uses.
		String commit = Uris.asCommitTimestamp(IdeCommit.head(branchName));
		Response<Void> response = request(IRetrofit67MelnevoApi.class, api -> api.flagFindingAsFalsePositive(publicProjectId, commit, "add", blacklistInfo));

		if (!response.isSuccessful()) {
			// A 404 is reported as a false return value, not as an exception, so callers cannot
			// tell a missing project from a missing finding.
			if (response.code() == 404) {
				return false;
			}
			throwExceptionForErrorCode(response, server);
		}
		// Reached for a successful response; the Void body is not read.
		return true;
	}

	@Override
	public boolean flagFindingAsTolerated(String publicProjectId, String user, IIdeIdentifiableFinding finding,
										  long timestamp, String branchName, String comment) throws NetworkExceptionBase {
		// Identical to flagFindingAsFalsePositive except for the TOLERATION type and the tolerated
		// endpoint.
		FindingBlacklistInfo67Dto blacklistInfo = new FindingBlacklistInfo67Dto(finding, timestamp, user, comment, FindingBlacklistInfo67Dto.EFindingBlacklistType.TOLERATION);
		String commit = Uris.asCommitTimestamp(IdeCommit.head(branchName));
		Response<Void> response = request(IRetrofit67MelnevoApi.class, api -> api.flagFindingAsTolerated(publicProjectId, commit, "add", blacklistInfo));

		if (!response.isSuccessful()) {
			// As with false positives, a 404 gives false rather than ProjectNotFoundException.
			if (response.code() == 404) {
				return false;
			}
			throwExceptionForErrorCode(response, server);
		}
		return true;
	}

	@Override
	public List<ProjectMapping> calculateProjectMappings(String publicProjectId, List<String> paths,
														 String branchName) throws NetworkExceptionBase, ProjectNotFoundException {
		// The paths travel in the POST body and the branch travels as a query parameter.
		Response<ProjectMapping67Dto[]> response = request(IRetrofit67MelnevoApi.class, api -> api.calculateProjectMappings(publicProjectId, branchName, paths));
		ProjectMapping67Dto[] projectMappings = ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId)));

		// Each DTO becomes one ProjectMapping with its file path, project id and from/to values,
		// keeping the server's order.
		return Arrays.stream(projectMappings).map(dto -> new ProjectMapping(dto.fullFilePath, dto.projectId, dto.from, dto.to)).collect(Collectors.toList());
	}

	@Override
	public IdePreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
													  Map<CodePath, String> uploadData) throws NetworkExceptionBase, ProjectNotFoundException {
		// Wrapped in a supplier, so the upload is only sent once the license check has passed.
		ICheckedSupplier<Response<PreCommit3Result67Dto>, NetworkExceptionBase> requestPreCommit3Result =
				() -> request(IRetrofit67MelnevoApi.class,
						api -> api.requestPreCommit3Result(publicProjectId, branch, new PreCommitUploadData67Dto(uploadData)));
		// A failed license check throws LicenseExpiredException with this message before any
		// upload data is sent.
		Response<PreCommit3Result67Dto> response = executeWithLicenseCheck(requestPreCommit3Result,
				"Pre-commit findings could not be retrieved due to an invalid license");

		PreCommit3Result67Dto result = ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response, new ProjectNotFoundException(publicProjectId)));

		// The uploaded paths are the keys of uploadData and are passed to the conversion along
		// with the server result.
		return Version67DtoConversionUtils.convertPreCommitResultDto(result, uploadData.keySet());
	}

	@Override
	public IdePreCommitResult pollPreCommit3Result(String publicProjectId, String token,
												   Collection<CodePath> allUploadedPaths) throws NetworkExceptionBase, ProjectNotFoundException {
		// A poll sends only the token, so the caller must supply the uploaded paths that the
		// initial request used.
		ICheckedSupplier<Response<PreCommit3Result67Dto>, NetworkExceptionBase> pollPreCommit3Result =
				() -> request(IRetrofit67MelnevoApi.class,
						api -> api.pollPreCommit3Result(publicProjectId, token));
		Response<PreCommit3Result67Dto> response = executeWithLicenseCheck(pollPreCommit3Result,
				"Pre-commit findings could not be retrieved due to an invalid license");

		// The caller's allUploadedPaths takes the place of the upload map's key set used in
		// requestPreCommit3Result.
		return Version67DtoConversionUtils.convertPreCommitResultDto(
				ensureNotNull(
						ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
								new ProjectNotFoundException(publicProjectId))), allUploadedPaths);
	}

	@Override
	public boolean clearPreCommitBranch(String publicProjectId, String commit,
										String branch) throws NetworkExceptionBase, ProjectNotFoundException {
		// The license check guards deletion too, and its message is the same text used for the
		// retrieval calls.
		ICheckedSupplier<Response<Void>, NetworkExceptionBase> clearPreCommit3Branch =
				() -> request(IRetrofit67MelnevoApi.class, api -> api.clearPreCommitBranch(publicProjectId, commit, branch));
		Response<Void> response = executeWithLicenseCheck(clearPreCommit3Branch,
				"Pre-commit findings could not be retrieved due to an invalid license");

		// Unlike the flagging methods, a 404 here throws ProjectNotFoundException, and any other
		// non-success status returns false.
		if (response.isSuccessful()) {
			return true;
		} else if (response.code() == 404) {
			throw new ProjectNotFoundException(publicProjectId);
		} else {
			return false;
		}
	}

	@Override
	public IdePreCommitServerLimits getPreCommitServerLimits() throws NetworkExceptionBase {
		// Needs no project id and no license check.
		Response<PreCommitServerLimits67Dto> response = request(IRetrofit67MelnevoApi.class, IRetrofit67MelnevoApi::getPreCommitServerLimits);
		PreCommitServerLimits67Dto dto = ensureResponseIsSuccessful(response);
		// The two limits are copied unchanged: the maximum number of files and the maximum file
		// size in bytes.
		return new IdePreCommitServerLimits(dto.fileCountLimit, dto.fileSizeLimitInBytes);
	}

	@Override
	public boolean hasValidLicense() throws NetworkExceptionBase {
		// Each call sends a fresh health-check request; the result is not cached, so every
		// license-checked pre-commit operation costs one extra round trip.
		Response<String> response = request(IRetrofit67MelnevoApi.class, IRetrofit67MelnevoApi::getHealthStatus);
		String healthStatus = ensureNotNull(ensureResponseIsSuccessful(response));
		// matches() must cover the whole string, so the leading and trailing .* allow the phrase
		// anywhere, and DOTALL lets them cross line breaks. For example, "System\nLICENSE OK\n"
		// matches because the flag ignores case, while a status containing neither phrase returns
		// false.
		return VALID_LICENSE_HEALTH_STATUS.matcher(healthStatus).matches();
	}

	/**
	 * Retrofit interface describing the Melnevo REST API. For further details see the Melnevo API Documentation.
	 */
	private interface IRetrofit67MelnevoApi {

		/** Gets the version of the provided API. */
		@GET("api/v6.7/version")
		Call<ServiceApiInfo67Dto> getServiceApiInfo();

		/** Gets the IDs of all available projects in Melnevo. */
		@GET("api/v6.7/projects")
		Call<List<ProjectInfo67Dto>> getProjects();

		/** Gets the "live" branches of the given project. */
		@GET("api/v6.7/projects/{projectId}/branches")
		Call<BranchesInfo67Dto> getActiveBranches(@Path("projectId") String projectId);

		/**
		 * Gets the name of the default branch of the given project.
		 */
		@GET("api/v6.7/projects/{projectId}/default-branch")
		Call<String> getDefaultBranch(@Path("projectId") String projectId);

		/** Gets the SAP System ID assigned to the given project name */
		@GET("api/v6.7/sap-system-id-by-project/{publicProjectId}")
		Call<String> resolveMelnevoIdToSapSystemID(@Path("publicProjectId") String publicProjectId);

		/** Synchronizes the ABAP projects with the ATC findings for the given SAP System ID */
		@POST("api/v6.7/sap-sysid-projects/{sapSystemId}/update")
		Call<String> synchronizeAbapProjects(@Path("sapSystemId") String sapSystemId);

		/**
		 * Checks if the synchronization of the ABAP projects for the given SAP System ID and update ID is still in
		 * progress
		 */
		@GET("api/v6.7/sap-sysid-projects/{sapSystemId}/is-updating/{updateId}")
		Call<Boolean> isSynchronizingAbapProjects(@Path("sapSystemId") String sapSystemId,
												  @Path("updateId") String updateId);

		/** Get all findings of the given resource path and a given commit. */
		@GET("api/v6.7/projects/{publicProjectId}/findings/list/with-count")
		Call<FindingsWithCount67Dto> getFindings(@Path("publicProjectId") String publicProjectId,
												 @Query("t") String commitTimestamp, @Query("uniform-path") String uniformPath,
												 @Query("case-insensitive-path") boolean caseInsensitivePath,
												 @Query("include-changed-code-findings") boolean includeChangedCodeFindings,
												 @Query("recursive") boolean recursive, @Query("all") boolean fetchAll);

		/** Gets the check descriptions of the given check IDs. */
		@POST("api/v6.7/projects/{projectId}/finding-type-descriptors")
		Call<FindingTypeDescription67Dto[]> getCheckDescriptions(@Path("projectId") String projectId,
																 @Body List<String> checkTypeIds);

		/** Sends the finding data of a false positive finding */
		@PUT("api/v6.7/projects/{publicProjectId}/findings/false-positive")
		Call<Void> flagFindingAsFalsePositive(@Path("publicProjectId") String publicProjectId, @Query("t") String commit,
											  @Query("operation") String operationType, @Body FindingBlacklistInfo67Dto blacklistInfo);

		/** Sends the finding data of a tolerated finding */
		@PUT("api/v6.7/projects/{publicProjectId}/findings/tolerated")
		Call<Void> flagFindingAsTolerated(@Path("publicProjectId") String publicProjectId, @Query("t") String commit,
										  @Query("operation") String operationType, @Body FindingBlacklistInfo67Dto blacklistInfo);

		/** Auto-calculates the Melnevo project prefixes for the given paths. */
		@POST("api/v6.7/projects/{publicProjectId}/auto-prefix-mappings")
		Call<ProjectMapping67Dto[]> calculateProjectMappings(@Path("publicProjectId") String publicProjectId,
															 @Query("branch") String branch, @Body List<String> paths);

		/** Uploads changed files to Melnevo for a pre-commit analysis. */
		@PUT("api/v6.7/projects/{publicProjectId}/pre-commit3")
		Call<PreCommit3Result67Dto> requestPreCommit3Result(@Path("publicProjectId") String publicProjectId,
															@Query("branch") String branch, @Body PreCommitUploadData67Dto uploadData);

		/** Polls for results after having started a bulk upload to Melnevo. */
		@GET("api/v6.7/projects/{publicProjectId}/pre-commit3/{token}")
		Call<PreCommit3Result67Dto> pollPreCommit3Result(@Path("publicProjectId") String publicProjectId,
														 @Path("token") String token);

		/**
		 * Discards results of a pre-commit3 request for the specified branch and commit.
		 */
		@DELETE("api/v6.7/projects/{publicProjectId}/pre-commit3")
		Call<Void> clearPreCommitBranch(@Path("publicProjectId") String projectId, @Query("commit") String commit,
										@Query("branch") String branch);

		/** Gets relevant constants for pre-commit requests. */
		@GET("api/v6.7/pre-commit/server-limits")
		Call<PreCommitServerLimits67Dto> getPreCommitServerLimits();

		/** Gets information about the health status of the server. */
		@GET("api/v6.7/health-check")
		Call<String> getHealthStatus();
	}

}

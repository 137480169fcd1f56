/*
 * Talks to the 6.7 REST API of the analysis server through the Retrofit interface nested at the
 * end, turning each client call into one HTTP request and its JSON or plain-text reply into IDE
 * model objects. Most public methods hand one interface method to the base class's request helper,
 * check the status code, turn a 404 into a domain exception or into an empty or false result, and
 * convert the DTO. The static create method first reads the server's supported API range with a
 * request made before any version is known, then builds the client. The three pre-commit calls go
 * through executeWithLicenseCheck, which reads the health-check text and refuses the call when it
 * shows no valid license.
 */
package com.melnevo.ide.commons.client.impl.v67;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.MelnevoVersion;
import com.melnevo.ide.commons.client.MelnevoVersionRange;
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
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.ProjectMapping;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.util.function.ICheckedSupplier;
import com.melnevo.ide.config.path.CodePath;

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

import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Version 6.7 of the {@link MelnevoIdeServiceClientBase}. */
public class Melnevo67IdeServiceClient extends MelnevoIdeServiceClientBase {

	protected static final String ACCEPT_APPLICATION_JSON = "Accept: application/json";
	protected static final String ACCEPT_TEXT_PLAIN = "Accept: text/plain";

	/**
	 * Fixed version reported by getUsedApiVersion; it matches the "api/v6.7/" prefix of every
	 * interface path.
	 */
	private static final MelnevoVersion VERSION_6_7 = new MelnevoVersion(6, 7, 0);

	/**
	 * Costs one round trip before the client exists, so an unreachable server fails here with
	 * NetworkExceptionBase. Clients built this way always keep the license check enabled (false is
	 * passed for the test flag).
	 */
	public static IIdeServiceClient create(MelnevoConnectionDetails connectionDetails,
										   ImmutableList<String> userAgents) throws NetworkExceptionBase {
		MelnevoVersionRange serverSupportedApiVersions = queryServerSupportedApiVersions(connectionDetails,
				userAgents);
		return new Melnevo67IdeServiceClient(connectionDetails, userAgents, serverSupportedApiVersions, false);
	}

	/**
	 * @param disableLicenseCheckForTesting if set, the license check is skipped (used in tests)
	 */
	protected Melnevo67IdeServiceClient(MelnevoConnectionDetails connectionDetails,
										  ImmutableList<String> userAgents, MelnevoVersionRange serverSupportedApiVersions,
										  boolean disableLicenseCheckForTesting) throws NetworkExceptionBase {
		super(connectionDetails, userAgents, serverSupportedApiVersions);
		// Read by executeWithLicenseCheck on every pre-commit call; being final, it cannot change
		// after construction.
		this.disableLicenseCheckForTesting = disableLicenseCheckForTesting;
	}

	/**
	 * Reads the server's minimum and maximum API versions from the version endpoint, and runs
	 * before any client instance exists. The response is passed through ensureResponseIsSuccessful
	 * together with the configured server URL, which is then used in the error it reports.
	 */
	protected static MelnevoVersionRange queryServerSupportedApiVersions(MelnevoConnectionDetails connectionDetails,
																		   ImmutableList<String> userAgents) throws NetworkExceptionBase {
		Response<ServiceApiInfo67Dto> response = requestForServerWithUnknownVersion(connectionDetails, null,
				userAgents, IRetrofit67MelnevoApi.class, IRetrofit67MelnevoApi::getServiceApiInfo);
		ServiceApiInfo67Dto serviceApiInfo = ensureResponseIsSuccessful(response,
				connectionDetails.getServerCredentials().getServerUrl());
		return new MelnevoVersionRange(convertVersion(serviceApiInfo.minApiVersion),
				convertVersion(serviceApiInfo.maxApiVersion));
	}

	/**
	 * Used for both ends of the range; a null DTO would fail here with a NullPointerException when
	 * its fields are read.
	 */
	private static MelnevoVersion convertVersion(MelnevoVersion67Dto versionDto) {
		// This is a field-by-field copy, so 6.7.0 on the server becomes MelnevoVersion(6, 7, 0).
		return new MelnevoVersion(versionDto.major, versionDto.minor, versionDto.patch);
	}

	/**
	 * Returns 6.7 whatever range the server reported to the constructor.
	 */
	@Override
	protected MelnevoVersion getUsedApiVersion() {
		return VERSION_6_7;
	}

	/** Executes the given service call and ensures that we have a valid license. */
	protected <R> Response<R> executeWithLicenseCheck(
			ICheckedSupplier<Response<R>, NetworkExceptionBase> serviceCall, String message)
			throws NetworkExceptionBase {
		// The license check runs before the supplied call, so with an invalid license the wrapped
		// request is never sent. The check itself costs one health-check request and can throw
		// NetworkExceptionBase too.
		if (!disableLicenseCheckForTesting && !hasValidLicense()) {
			throw new LicenseExpiredException(getServerUrl(), message);
		}
		return serviceCall.get();
	}

	@Override
	public Set<String> getProjects() throws NetworkExceptionBase {
		Response<List<ProjectInfo67Dto>> response = request(IRetrofit67MelnevoApi.class,
				IRetrofit67MelnevoApi::getProjects);
		// A 404 counts as "no projects" instead of an error; other failures go to
		// throwExceptionForErrorCode.
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return Collections.emptySet();
			}
			throwExceptionForErrorCode(response, getServerUrl());
		}

		// A missing body also yields an empty set. Otherwise only the project ids are kept, and
		// the set drops duplicates.
		List<ProjectInfo67Dto> projectInfos = response.body();
		if (projectInfos == null) {
			return Collections.emptySet();
		}
		return projectInfos.stream().map(projectInfo -> projectInfo.id).collect(Collectors.toSet());
	}

	@Override
	public Set<String> getActiveBranches(String publicProjectId)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// Also used by getFindings and getResourceType to check that a branch exists, so those
		// methods send an extra request. A 404 means the project is unknown, and the result is
		// copied into a mutable HashSet.
		Response<BranchesInfo67Dto> response = request(IRetrofit67MelnevoApi.class,
				api -> api.getActiveBranches(publicProjectId));
		BranchesInfo67Dto branchesInfo = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new ProjectNotFoundException(publicProjectId)));
		return new HashSet<>(branchesInfo.getLiveBranches());
	}

	@Override
	public String getDefaultBranch(String publicProjectId)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// The default branch name comes back as plain text; a 404 becomes ProjectNotFoundException
		// for the given id.
		Response<String> response = request(IRetrofit67MelnevoApi.class,
				api -> api.getDefaultBranch(publicProjectId));
		return ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new ProjectNotFoundException(publicProjectId)));
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(String publicProjectId)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// Plain-text body; the same 404-to-ProjectNotFoundException rule as the other project
		// lookups applies.
		Response<String> response = request(IRetrofit67MelnevoApi.class,
				api -> api.resolveMelnevoIdToSapSystemID(publicProjectId));
		return ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new ProjectNotFoundException(publicProjectId)));
	}

	@Override
	public String synchronizeAbapProjects(String sapSystemId)
			throws NetworkExceptionBase, SAPSystemNotFoundException {
		// Here a 404 is reported against the system id, not a project id. The returned text is
		// what isSynchronizingAbapProjects takes as its updateId.
		Response<String> response = request(IRetrofit67MelnevoApi.class,
				api -> api.synchronizeAbapProjects(sapSystemId));
		return ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new SAPSystemNotFoundException(sapSystemId)));
	}

	@Override
	public boolean isSynchronizingAbapProjects(String sapSystemId, String updateId)
			throws NetworkExceptionBase {
		// No 404 mapping here. ensureNotNull runs before the Boolean body is unboxed to the
		// primitive return value.
		Response<Boolean> response = request(IRetrofit67MelnevoApi.class,
				api -> api.isSynchronizingAbapProjects(sapSystemId, updateId));
		return ensureNotNull(ensureResponseIsSuccessful(response));
	}

	@Override
	public IdeFindingsWithCount getFindings(String publicProjectId, CodePath codePath,
											boolean caseInsensitivePath,
											IdeCommit commit,
											boolean includeChangedCodeFindings)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// Non-recursive listing: recursive=false and all=true are sent as the "recursive" and
		// "all" query parameters.
		return getFindings(publicProjectId, codePath, caseInsensitivePath, commit, includeChangedCodeFindings, false,
				true);
	}

	@Override
	public IdeFindingsWithCount getFindingsRecursive(String publicProjectId, CodePath codePath,
													 boolean caseInsensitivePath, IdeCommit commit,
													 boolean includeChangedCodeFindings)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// Recursive listing: recursive=true and all=false, the reverse of getFindings.
		return getFindings(publicProjectId, codePath, caseInsensitivePath, commit, includeChangedCodeFindings, true,
				false);
	}

	private IdeFindingsWithCount getFindings(String publicProjectId, CodePath codePath,
											 boolean caseInsensitivePath,
											 IdeCommit commit, boolean includeChangedCodeFindings, boolean recursive,
											 boolean fetchAll)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// The commit is sent as the "t" timestamp parameter and the path as "uniform-path", both
		// converted by Uris.
		Response<FindingsWithCount67Dto> response = request(IRetrofit67MelnevoApi.class,
				api -> api.getFindings(publicProjectId, Uris.asCommitTimestamp(commit),
						Uris.asUniformPath(codePath), caseInsensitivePath,
						includeChangedCodeFindings, recursive, fetchAll

				));
		FindingsWithCount67Dto findings = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new ProjectNotFoundException(publicProjectId)));
		IdeFindingsWithCount ideFindings = Version67DtoConversionUtils.convertToIdeFindingsWithCount(findings);
		// An empty result can also mean the branch does not exist, so only then is the branch list
		// fetched to tell the cases apart. Example: branch "feature", zero findings, and "feature"
		// missing from the active branches gives BranchNotFoundException. Any non-empty result, or
		// a commit without a branch name, skips that extra request.
		Optional<String> branch = commit.getBranchName();
		if (branch.isPresent() && ideFindings.findings.isEmpty() &&
				!getActiveBranches(publicProjectId).contains(branch.get())) {
			throw new BranchNotFoundException(branch.get());
		}
		return ideFindings;
	}

	@Override
	public IdeCheckDescription getCheckDescription(String publicProjectId, IdeFinding finding)
			throws NetworkExceptionBase, ProjectNotFoundException, CheckDescriptionNotFoundException {
		// Sends a single-element list of type ids in the POST body, so at most one description is
		// expected back.
		Response<FindingTypeDescription67Dto[]> response = request(IRetrofit67MelnevoApi.class,
				api -> api.getCheckDescriptions(publicProjectId, Collections.singletonList(finding.getTypeId())));
		FindingTypeDescription67Dto[] descriptions = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(
				response, new ProjectNotFoundException(publicProjectId)));
		// An empty array means the server knows the project but not this type id. Only the first
		// element is used.
		if (descriptions.length == 0) {
			throw new CheckDescriptionNotFoundException(finding.getTypeId());
		}
		return new IdeCheckDescription(descriptions[0].checkName, descriptions[0].description,
				getServerUrl());
	}

	@Override
	public boolean flagFindingAsFalsePositive(String publicProjectId, String user,
											  IIdeIdentifiableFinding finding, long timestamp,
											  String branchName, String rationale) throws NetworkExceptionBase {
		// The flag is always applied at the head of the given branch, not at the finding's own
		// commit, with the operation "add".
		FindingBlacklistInfo67Dto blacklistInfo = new FindingBlacklistInfo67Dto(finding, timestamp, user,
				rationale, FindingBlacklistInfo67Dto.EFindingBlacklistType.FALSE_POSITIVE);
		String commit = Uris.asCommitTimestamp(IdeCommit.head(branchName));
		Response<Void> response = request(IRetrofit67MelnevoApi.class, api -> api.flagFindingAsFalsePositive(
				publicProjectId, commit, "add", blacklistInfo));
		// Unlike most calls here, a 404 returns false instead of throwing
		// ProjectNotFoundException; other failures go to throwExceptionForErrorCode.
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return false;
			}
			throwExceptionForErrorCode(response, getServerUrl());
		}
		return true;
	}

	@Override
	public boolean flagFindingAsTolerated(String publicProjectId, String user,
										  IIdeIdentifiableFinding finding, long timestamp, String branchName,
										  String rationale) throws NetworkExceptionBase {
		// Mirrors flagFindingAsFalsePositive; only the blacklist type and the endpoint differ,
		// including returning false on 404.
		FindingBlacklistInfo67Dto blacklistInfo = new FindingBlacklistInfo67Dto(finding, timestamp, user,
				rationale, FindingBlacklistInfo67Dto.EFindingBlacklistType.TOLERATION);
		String commit = Uris.asCommitTimestamp(IdeCommit.head(branchName));
		Response<Void> response = request(IRetrofit67MelnevoApi.class, api -> api.flagFindingAsTolerated(
				publicProjectId, commit, "add", blacklistInfo));
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return false;
			}
			throwExceptionForErrorCode(response, getServerUrl());
		}
		return true;
	}

	@Override
	public List<ProjectMapping> calculateProjectMappings(String publicProjectId, List<String> paths,
														 String branchName)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// The paths go in the POST body and the branch goes as a query parameter.
		Response<ProjectMapping67Dto[]> response = request(IRetrofit67MelnevoApi.class,
				api -> api.calculateProjectMappings(publicProjectId, branchName, paths));
		ProjectMapping67Dto[] projectMappings = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(
				response, new ProjectNotFoundException(publicProjectId)));
		// Each DTO is copied field by field into a ProjectMapping, keeping the order the server
		// returned.
		return Arrays.stream(projectMappings)
				.map(dto -> new ProjectMapping(dto.fullFilePath, dto.projectId, dto.from, dto.to))
				.collect(Collectors.toList());
	}

	@Override
	public IdePreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
													  Map<CodePath, String> uploadData)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// Wrapped in a supplier so that executeWithLicenseCheck decides whether the request is
		// sent at all; the upload DTO is only built when the supplier runs.
		ICheckedSupplier<Response<PreCommit3Result67Dto>, NetworkExceptionBase> requestPreCommit3Result = () -> request(
				IRetrofit67MelnevoApi.class,
				api -> api.requestPreCommit3Result(publicProjectId, branch, new PreCommitUploadData67Dto(uploadData)));
		Response<PreCommit3Result67Dto> response = executeWithLicenseCheck(requestPreCommit3Result,
				"Pre-commit findings could not be retrieved due to an invalid license");

		PreCommit3Result67Dto result = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new ProjectNotFoundException(publicProjectId)));
		// The uploaded paths are passed along so the converter knows which files this result
		// covers.
		return Version67DtoConversionUtils.convertPreCommitResultDto(result, uploadData.keySet());
	}

	@Override
	public IdePreCommitResult pollPreCommit3Result(String publicProjectId, String token,
												   Collection<CodePath> allUploadedPaths)
			throws NetworkExceptionBase, ProjectNotFoundException {
		// The poll request carries only the token, so the caller supplies the uploaded paths for
		// the conversion below.
		ICheckedSupplier<Response<PreCommit3Result67Dto>, NetworkExceptionBase> pollPreCommit3Result = () -> request(
				IRetrofit67MelnevoApi.class, api -> api.pollPreCommit3Result(publicProjectId, token));
		Response<PreCommit3Result67Dto> response = executeWithLicenseCheck(pollPreCommit3Result,
				"Pre-commit findings could not be retrieved due to an invalid license");

		return Version67DtoConversionUtils.convertPreCommitResultDto(ensureNotNull(
				ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
						new ProjectNotFoundException(publicProjectId))), allUploadedPaths);
	}

	@Override
	public boolean clearPreCommitBranch(String publicProjectId, String commit, String branch)
			throws NetworkExceptionBase, ProjectNotFoundException {
		ICheckedSupplier<Response<Void>, NetworkExceptionBase> clearPreCommit3Branch = () -> request(
				IRetrofit67MelnevoApi.class, api -> api.clearPreCommitBranch(publicProjectId, commit, branch));
		Response<Void> response = executeWithLicenseCheck(clearPreCommit3Branch,
				"Pre-commit findings could not be retrieved due to an invalid license");
		// Three outcomes: success gives true, 404 throws ProjectNotFoundException, and any other
		// non-success status gives false without throwing.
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
		Response<PreCommitServerLimits67Dto> response = request(IRetrofit67MelnevoApi.class,
				IRetrofit67MelnevoApi::getPreCommitServerLimits);
		// The two limits are copied unchanged into the IDE model object.
		PreCommitServerLimits67Dto dto = ensureResponseIsSuccessful(response);
		return new IdePreCommitServerLimits(dto.fileCountLimit, dto.fileSizeLimitInBytes);
	}

	@Override
	public boolean hasValidLicense() throws NetworkExceptionBase {
		// Any non-success status is handled by ensureResponseIsSuccessful before the text is
		// examined.
		Response<String> response = request(IRetrofit67MelnevoApi.class,
				IRetrofit67MelnevoApi::getHealthStatus);
		String healthStatus = ensureNotNull(ensureResponseIsSuccessful(response));
		// matches() must cover the whole string. The leading and trailing .* with DOTALL let the
		// phrase sit anywhere in multi-line text, and CASE_INSENSITIVE accepts "license ok".
		// Example: "Status\nLICENSE OK\n" gives true; text with neither phrase gives false.
		return VALID_LICENSE_HEALTH_STATUS.matcher(healthStatus).matches();
	}

	/**
	 * Matches health status strings that indicate a valid license.
	 *
	 * <p>
	 * It does not match strings indicating either an invalid license or errors checking the license.
	 */
	private static final Pattern VALID_LICENSE_HEALTH_STATUS = Pattern.compile(
			".*(LICENSE OK|License Warning: License will expire in less than).*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL
	);

	/** Whether the license check is skipped (used in tests). */
	private final boolean disableLicenseCheckForTesting;

	@Override
	public EResourceType getResourceType(String publicProjectId, @Nullable String branch, CodePath codePath)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException {
		// A null branch skips the branch check; otherwise one extra branches request runs first,
		// and it can itself throw ProjectNotFoundException.
		if (branch != null && !getActiveBranches(publicProjectId).contains(branch)) {
			throw new BranchNotFoundException(branch);
		}
		// The resource is looked up at the head of the branch, passed as the "t" parameter.
		String commit = Uris.asCommitTimestamp(IdeCommit.head(branch));
		Response<String> response = request(IRetrofit67MelnevoApi.class,
				api -> api.getResourceType(publicProjectId, commit, codePath));
		// ensureNotNull runs first because switching on a null String would throw a
		// NullPointerException in convertResourceTypeDto.
		String serverResourceType = ensureNotNull(ensureResponseIsSuccessfulWithGivenExceptionFor404(response,
				new ProjectNotFoundException(publicProjectId)));
		return convertResourceTypeDto(serverResourceType);
	}

	private static EResourceType convertResourceTypeDto(String serverResourceType) {
		// The server's "CONTAINER" maps to FOLDER. Any string other than the three listed throws
		// IllegalArgumentException carrying the raw value.
		switch (serverResourceType) {
			case "FILE":
				return EResourceType.FILE;
			case "CONTAINER":
				return EResourceType.FOLDER;
			case "UNKNOWN":
				return EResourceType.UNKNOWN;
			default:
				throw new IllegalArgumentException(serverResourceType);
		}
	}

	private interface IRetrofit67MelnevoApi {

		@GET("api/v6.7/version")
		@Headers(ACCEPT_APPLICATION_JSON)
		Call<ServiceApiInfo67Dto> getServiceApiInfo();

		@GET("api/v6.7/projects")
		@Headers(ACCEPT_APPLICATION_JSON)
		Call<List<ProjectInfo67Dto>> getProjects();

		@GET("api/v6.7/projects/{projectId}/branches")
		@Headers(ACCEPT_APPLICATION_JSON)
		Call<BranchesInfo67Dto> getActiveBranches(@Path("projectId") String projectId);

		@GET("api/v6.7/projects/{projectId}/default-branch")
		@Headers(ACCEPT_TEXT_PLAIN)
		Call<String> getDefaultBranch(@Path("projectId") String projectId);

		@GET("api/v6.7/sap-system-id-by-project/{publicProjectId}")
		@Headers(ACCEPT_TEXT_PLAIN)
		Call<String> resolveMelnevoIdToSapSystemID(@Path("publicProjectId") String publicProjectId);

		@POST("api/v6.7/sap-sysid-projects/{sapSystemId}/update")
		@Headers(ACCEPT_TEXT_PLAIN)
		Call<String> synchronizeAbapProjects(@Path("sapSystemId") String sapSystemId);

		@GET("api/v6.7/sap-sysid-projects/{sapSystemId}/is-updating/{updateId}")
		@Headers(ACCEPT_TEXT_PLAIN)
		Call<Boolean> isSynchronizingAbapProjects(@Path("sapSystemId") String sapSystemId,
												  @Path("updateId") String updateId);

		/**
		 * Each Java parameter maps to a named query parameter; the two booleans set by the private
		 * getFindings overload become "recursive" and "all".
		 */
		@GET("api/v6.7/projects/{publicProjectId}/findings/list/with-count")
		@Headers(ACCEPT_APPLICATION_JSON)
		Call<FindingsWithCount67Dto> getFindings(@Path("publicProjectId") String publicProjectId,
												 @Query("t") String commitTimestamp,
												 @Query("uniform-path") String uniformPath,
												 @Query("case-insensitive-path") boolean caseInsensitivePath,
												 @Query("include-changed-code-findings") boolean includeChangedCodeFindings,
												 @Query("recursive") boolean recursive,
												 @Query("all") boolean fetchAll
		);

		/**
		 * Uses POST so that the list of type ids can travel in the body instead of the URL.
		 */
		@POST("api/v6.7/projects/{projectId}/finding-type-descriptors")
		@Headers(ACCEPT_APPLICATION_JSON)
		Call<FindingTypeDescription67Dto[]> getCheckDescriptions(@Path("projectId") String projectId,
																 @Body List<String> typeIds);

		/**
		 * Declares no Accept header; the Void response body is not read.
		 */
		@PUT("api/v6.7/projects/{publicProjectId}/findings/false-positive")
		Call<Void> flagFindingAsFalsePositive(@Path("publicProjectId") String publicProjectId,
											  @Query("t") String commit,
											  @Query("operation") String operation,
											  @Body FindingBlacklistInfo67Dto blacklistEntryId);

		@PUT("api/v6.7/projects/{publicProjectId}/findings/tolerated")
		Call<Void> flagFindingAsTolerated(@Path("publicProjectId") String publicProjectId,
										  @Query("t") String commit,
										  @Query("operation") String operation,
										  @Body FindingBlacklistInfo67Dto blacklistEntryId
		);

		/**
		 * The server derives path-prefix mappings from the posted file paths for the given branch.
		 */
		@POST("api/v6.7/projects/{publicProjectId}/auto-prefix-mappings")
		@Headers(ACCEPT_APPLICATION_JSON)
		Call<ProjectMapping67Dto[]> calculateProjectMappings(@Path("publicProjectId") String publicProjectId,
															 @Query("branch") String branch,
															 @Body List<String> paths);

		/**
		 * PUT starts a pre-commit analysis of the uploaded contents; the GET below polls by the
		 * token, and the DELETE clears the branch's pre-commit data.
		 */
		@PUT("api/v6.7/projects/{publicProjectId}/pre-commit3")
		@Headers(ACCEPT_APPLICATION_JSON)
		Call<PreCommit3Result67Dto> requestPreCommit3Result(@Path("publicProjectId") String publicProjectId,
															@Query("branch") String branch,
															@Body PreCommitUploadData67Dto uploadData);

		@GET("api/v6.7/projects/{publicProjectId}/pre-commit3/{token}")
		@Headers(ACCEPT_APPLICATION_JSON)
		Call<PreCommit3Result67Dto> pollPreCommit3Result(@Path("publicProjectId") String publicProjectId,
														 @Path("token") String token);

		/**
		 * Commit and branch travel as query parameters, since a DELETE here carries no body.
		 */
		@DELETE("api/v6.7/projects/{publicProjectId}/pre-commit3")
		Call<Void> clearPreCommitBranch(@Path("publicProjectId") String publicProjectId,
										@Query("commit") String commit,
										@Query("branch") String branch
		);

		@GET("api/v6.7/pre-commit/server-limits")
		@Headers(ACCEPT_APPLICATION_JSON)
		Call<PreCommitServerLimits67Dto> getPreCommitServerLimits();

		/**
		 * Plain-text status that hasValidLicense matches against VALID_LICENSE_HEALTH_STATUS.
		 */
		@GET("api/v6.7/health-check")
		@Headers(ACCEPT_TEXT_PLAIN)
		Call<String> getHealthStatus();

		/**
		 * Unlike getFindings, the CodePath is handed to Retrofit as-is instead of through
		 * Uris.asUniformPath, so its query text comes from Retrofit's string conversion of that
		 * object.
		 */
		@GET("api/v6.7/projects/{project}/resource-type")
		@Headers(ACCEPT_TEXT_PLAIN)
		Call<String> getResourceType(@Path("project") String project, @Query("t") String commit,
									 @Query("uniform-path") CodePath codePath);
	}

}

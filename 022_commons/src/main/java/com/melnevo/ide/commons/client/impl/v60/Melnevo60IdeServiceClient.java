/*
 * Talks to a Melnevo server over its version 6.0 REST API, mapping each IIdeServiceClient
 * operation to one Retrofit call declared in the nested IRetrofit60MelnevoApi interface. Calls go
 * through RestClientUtils.request with the Retrofit client held by the base class. Most methods
 * then turn a 404 into null, false, an empty set or an empty Optional, and turn any other failure
 * into a ServiceCallException carrying the request URI, status message, code and error body. The
 * static create method fetches the server's service API info before constructing the client, so
 * the base class receives it at construction. Pre-commit upload and result retrieval first probe
 * the health-check endpoint for license text, unless the flag set at construction turns that off.
 * Operations this API version cannot serve throw ApiNotSupportedException without contacting the
 * server.
 */
package com.melnevo.ide.commons.client.impl.v60;

import static com.melnevo.ide.commons.client.RestClientUtils.getErrorBodyAsString;
import static com.melnevo.ide.commons.client.RestClientUtils.getRequestUri;
import static com.melnevo.ide.commons.client.RestClientUtils.request;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.ApiNotSupportedException;
import com.melnevo.ide.commons.client.BranchNotFoundException;
import com.melnevo.ide.commons.client.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.RestClientUtils;
import com.melnevo.ide.commons.client.impl.MelnevoIdeServiceClientBase;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.PreCommitResult;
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
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.service.shared.client.ServiceCallException;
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

/** A client conforming to Melnevo's Ide Service API */
public class Melnevo60IdeServiceClient extends MelnevoIdeServiceClientBase {

	/** The first version of the API that this client supports. */
	private static final Version VERSION_6_0 = new Version(6, 0);

	/**
	 * When true, executeWithLicenseCheck skips the health-check probe entirely. It is fixed at
	 * construction; create always passes false, so only a subclass using the protected constructor
	 * can set it.
	 */
	private final boolean disableLicenseCheckForTesting;

	/** Create Client */
	public static IIdeServiceClient create(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents) throws ServiceCallException {
		// Two network steps happen here: the version endpoint is queried first, and its result is
		// handed to the constructor. A failure in that first request propagates as
		// ServiceCallException, and no client is built.
		return new Melnevo60IdeServiceClient(serverUrl, authenticationInfo, userAgents,
				getServiceApiInfo(serverUrl, authenticationInfo, userAgents), false);
	}

	/**
	 * Protected so subclasses can supply their own service API info and enable the license-check
	 * bypass; the public route is create.
	 */
	protected Melnevo60IdeServiceClient(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents, ServiceApiInfo serviceApiInfo, boolean disableLicenseCheckForTesting)
			throws ServiceCallException {
		// The base class receives the server URL, credentials and user agents, and its
		// getRetrofitClient supplies the Retrofit client for every instance call below.
		super(serverUrl, authenticationInfo, userAgents, serviceApiInfo);
		this.disableLicenseCheckForTesting = disableLicenseCheckForTesting;
	}

	/** Retrieves the service API info of the given server. */
	protected static ServiceApiInfo getServiceApiInfo(String serverUrl, AuthenticationInfo authenticationInfo,
			ImmutableList<String> userAgents) throws ServiceCallException {
		// A fresh Retrofit client is built from the raw connection data because this static method
		// runs before any instance, and so before the base class's client, exists.
		Response<ServiceApiInfo> response = request(
				RestClientUtils.createRetrofitClient(serverUrl, authenticationInfo, userAgents),
				IRetrofit60MelnevoApi.class, IRetrofit60MelnevoApi::getServiceApiInfo);
		// Unlike most calls in this class, a 404 gets no special case here; the response goes
		// straight through the base-class success check and then the null check.
		return ensureNotNull(ensureResponseIsSuccessful(response));
	}

	/** This client uses version 6.0 of the API. */
	@Override
	protected Version getUsedApiVersion() {
		// Paths in IRetrofit60MelnevoApi are all under api/v6.0, matching this version.
		return VERSION_6_0;
	}

	/**
	 * Lists the ids of all projects visible with the configured credentials.
	 */
	@Override
	public Set<String> getProjects() throws ServiceCallException {
		Response<List<ProjectInfo60Dto>> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				IRetrofit60MelnevoApi::getProjects);

		// Only a 404 is tolerated, and it means "no projects"; every other error status becomes an
		// exception with the server's error body attached.
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return Collections.emptySet();
			}
			throw new ServiceCallException(getRequestUri(response), response.message(), response.code(),
					getErrorBodyAsString(response));
		}
		List<ProjectInfo60Dto> projectInfos = response.body();
		// A successful response with no body is also treated as an empty project list rather than
		// as an error.
		if (projectInfos == null) {
			return Collections.emptySet();
		}

		// Only the id of each project DTO is kept. Collecting into a set collapses any duplicate
		// ids, and the order of the server's list is not preserved.
		return projectInfos.stream().map(projectInfo -> projectInfo.id).collect(Collectors.toSet());
	}

	@Override
	public Set<String> getActiveBranches(String publicProjectId) throws ServiceCallException {
		// Shares getBranchesInfo with getDefaultBranch; a null result there stands for a 404,
		// typically an unknown project id.
		Legacy64BranchesInfo branchesInfo = getBranchesInfo(publicProjectId);
		if (branchesInfo == null) {
			return Collections.emptySet();
		}
		// ImmutableSet.copyOf gives the caller an unmodifiable set and drops duplicate branch
		// names.
		return ImmutableSet.copyOf(branchesInfo.getActiveBranchNames());
	}

	@Override
	public String getDefaultBranch(String publicProjectId) throws ServiceCallException {
		// Each call issues its own branches request; nothing is cached between this and
		// getActiveBranches.
		Legacy64BranchesInfo branchesInfo = getBranchesInfo(publicProjectId);
		if (branchesInfo == null) {
			return null;
		}
		return branchesInfo.getDefaultBranchName();
	}

	/**
	 * Fetches the project's branch listing. It returns null for a 404, and it can also return null
	 * when a successful response has no body, so both callers check for null.
	 */
	private Legacy64BranchesInfo getBranchesInfo(String publicProjectId) throws ServiceCallException {
		Response<Legacy64BranchesInfo> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.getBranchesInfo(publicProjectId));

		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return null;
			}
			throw new ServiceCallException(getRequestUri(response), response.message(), response.code(),
					getErrorBodyAsString(response));
		}
		return response.body();
	}

	/**
	 * Downloads the content of one file at the given commit; returns null when the server answers
	 * 404.
	 */
	@Override
	public String getSourceCode(String publicProjectId, String uniformPath, CommitDescriptor commitDescriptor)
			throws ServiceCallException {
		// The uniform path is declared as an encoded path segment, so its slashes reach the URL
		// unescaped. The commit is sent in the descriptor's service-call format, and
		// expectFileUnknown is always true.
		Response<String> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.getSourceCode(publicProjectId, uniformPath, commitDescriptor.toServiceCallFormat(), true));

		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return null;
			}
			throw new ServiceCallException(getRequestUri(response), response.message(), response.code(),
					getErrorBodyAsString(response));
		}
		return response.body();
	}

	/**
	 * Non-recursive lookup for exactly one path: recursive is false and fetchAll is true.
	 */
	@Override
	public FindingsWithCount getFindings(String publicProjectId, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException, BranchNotFoundException, ProjectNotFoundException {
		return getFindings(publicProjectId, uniformPath, caseInsensitivePath, commitDescriptor, baseline,
				includeChangedCodeFindings, /* recursive */false, /* fetchAll */true);
	}

	/**
	 * Recursive lookup below the path: recursive is true and fetchAll is false, so the server may
	 * return only part of the findings together with the count.
	 */
	@Override
	public FindingsWithCount getFindingsRecursive(String publicProjectId, String uniformPath,
			boolean caseInsensitivePath, CommitDescriptor commitDescriptor, String baseline,
			boolean includeChangedCodeFindings) throws ServiceCallException, BranchNotFoundException,
			ProjectNotFoundException {
		return getFindings(publicProjectId, uniformPath, caseInsensitivePath, commitDescriptor, baseline,
				includeChangedCodeFindings, /* recursive */true, /* fetchAll */false);
	}

	/**
	 * Shared implementation of both public findings queries; the two boolean flags at the end are
	 * the only difference between them.
	 */
	private FindingsWithCount getFindings(String publicProjectId, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings, boolean recursive,
			boolean fetchAll)
			throws ServiceCallException, BranchNotFoundException, ProjectNotFoundException {
		Response<FindingsWithCount> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.getFindings(publicProjectId, commitDescriptor.toServiceCallFormat(), uniformPath, baseline,
						includeChangedCodeFindings, recursive, fetchAll, caseInsensitivePath));
		// A 404 is not mapped to null here. The response and the project id go to the base-class
		// check, which is where ProjectNotFoundException can arise.
		FindingsWithCount findings = ensureNotNull(
				ensureResponseIsSuccessfulWithProjectNotFoundFor404(response, publicProjectId));
		// An empty finding list is ambiguous: a clean file and an unknown branch both yield it. A
		// second request for active branches tells the two apart. For example, if the descriptor
		// names branch "feature" and the active branches are {"main"}, BranchNotFoundException is
		// thrown. If that branches request itself gets a 404, the set is empty, so every empty
		// result throws.
		if (findings.getFindings().isEmpty()) {
			if (!getActiveBranches(publicProjectId).contains(commitDescriptor
					.getBranchName())) {
				throw new BranchNotFoundException(commitDescriptor.getBranchName());
			}
		}
		return findings;
	}

	/**
	 * Always fails for this API version without any network call.
	 */
	@Override
	public IdeCheckDescription getCheckDescription(String publicProjectId, Finding finding)
			throws ServiceCallException, ApiNotSupportedException, CheckDescriptionNotFoundException,
			ProjectNotFoundException {
		// The exception carries the feature name and the version string given here.
		throw new ApiNotSupportedException("finding-type-descriptors", "6.5");
	}

	/**
	 * Marks a finding as a false positive on the newest commit of the given branch. It returns
	 * false on a 404 and true on any other success.
	 */
	@Override
	public boolean flagFindingAsFalsePositive(String publicProjectId, String user, IIdeIdentifiableFinding finding,
			long timestamp, String branchName, String rationale) throws ServiceCallException {
		// The DTO bundles the finding, timestamp, user and rationale with the FALSE_POSITIVE
		// blacklist type; that type is the only difference from flagFindingAsTolerated.
		FindingBlacklistInfo60Dto blacklistInfo = new FindingBlacklistInfo60Dto(finding, timestamp, user, rationale,
				FindingBlacklistInfo60Dto.EFindingBlacklistType.FALSE_POSITIVE);
		// Flags always apply at the branch head, since a commit descriptor with a fixed timestamp
		// is never built here.
		String commit = CommitDescriptor.latestOnBranch(branchName).toServiceCallFormat();
		// The "add" value goes into the operation query parameter; this class never sends any
		// other operation.
		Response<Void> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.flagFindingAsFalsePositive(publicProjectId, blacklistInfo, commit, "add"));
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return false;
			}
			throw new ServiceCallException(getRequestUri(response), response.message(), response.code(),
					getErrorBodyAsString(response));
		}
		return true;
	}

	@Override
	public boolean flagFindingAsTolerated(String publicProjectId, String user, IIdeIdentifiableFinding finding,
			long timestamp, String branchName, String rationale) throws ServiceCallException {
		// Same flow as flagFindingAsFalsePositive, including the 404-to-false mapping, but with
		// the TOLERATION type and the tolerated endpoint.
		FindingBlacklistInfo60Dto blacklistInfo = new FindingBlacklistInfo60Dto(finding, timestamp, user, rationale,
				FindingBlacklistInfo60Dto.EFindingBlacklistType.TOLERATION);
		String commit = CommitDescriptor.latestOnBranch(branchName).toServiceCallFormat();
		Response<Void> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.flagFindingAsTolerated(publicProjectId, blacklistInfo, commit, "add"));
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return false;
			}
			throw new ServiceCallException(getRequestUri(response), response.message(), response.code(),
					getErrorBodyAsString(response));
		}
		return true;
	}

	@Override
	public List<ProjectMapping> calculateProjectMappings(String publicProjectId, List<String> paths, String branchName)
			throws ServiceCallException {
		// The local paths travel in the POST body and the branch as a query parameter; the server
		// computes the prefix mappings.
		Response<ProjectMapping[]> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.calculateProjectMappings(publicProjectId, paths, branchName));

		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				// A 404 yields null rather than an empty list, so callers must tell "no answer"
				// apart from "no mappings".
				return null;
			}
			throw new ServiceCallException(getRequestUri(response), response.message(), response.code(),
					getErrorBodyAsString(response));
		}

		// On success, a missing body goes through ensureNotNull instead of being treated like the
		// 404 case.
		ProjectMapping[] projectMappings = ensureNotNull(response.body());
		return ServiceClientUtils.arrayToList(projectMappings);
	}

	/**
	 * Returns null on a 404, otherwise the extensions the server reports, converted to a set so
	 * duplicates collapse.
	 */
	@Override
	public Set<String> getFileExtensionsForProject(String publicProjectId) throws ServiceCallException {
		Response<String[]> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.getFileExtensionsForProject(publicProjectId));

		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return null;
			}
			throw new ServiceCallException(getRequestUri(response), response.message(), response.code(),
					getErrorBodyAsString(response));
		}

		String[] fileExtensionsForProject = ensureNotNull(response.body());
		return ServiceClientUtils.arrayToSet(fileExtensionsForProject);
	}

	/**
	 * Resolves an SCM revision to the server's commit descriptors; one revision can map to several
	 * entries.
	 */
	@Override
	public List<CommitDescriptor> getCommitsForRevision(String publicProjectId, String revision)
			throws ServiceCallException, ProjectNotFoundException {
		Response<CommitDescriptor[]> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.getCommitsForRevision(publicProjectId, revision));

		// As in the findings query, a 404 is tied to the project id instead of becoming null.
		CommitDescriptor[] commitsForRevision = ensureNotNull(
				ensureResponseIsSuccessfulWithProjectNotFoundFor404(response, publicProjectId));

		return ServiceClientUtils.arrayToList(commitsForRevision);
	}

	/**
	 * The server-limits endpoint is not project-specific; a 404 yields null.
	 */
	@Override
	public PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException {
		Response<PreCommitServerLimits> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				IRetrofit60MelnevoApi::getPreCommitServerLimits);

		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return null;
			}
			throw new ServiceCallException(getRequestUri(response), response.message(), response.code(),
					getErrorBodyAsString(response));
		}

		return ensureNotNull(response.body());
	}


	/**
	 * Uploads pre-commit data against a base commit and returns the body text of the server's
	 * answer, or null on a 404.
	 */
	@Override
	public String uploadPreCommitData(String publicProjectId, CommitDescriptor baseCommit, PreCommitUploadData data)
			throws ServiceCallException {
		// Wrapped in a supplier so the upload request is only built and sent after
		// executeWithLicenseCheck has accepted the license.
		ICheckedSupplier<Response<String>, ServiceCallException> uploadPrecommitData = () ->
				request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
						api -> api.uploadPreCommitData(publicProjectId, baseCommit.toServiceCallFormat(), true, data));
		// "pre-commit" is not a request path here; it only becomes the URI of the exception thrown
		// when the license check fails.
		Response<String> response = executeWithLicenseCheck(uploadPrecommitData,
				"pre-commit", "Pre-commit upload aborted due to an invalid license");

		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return null;
			}
			throw new ServiceCallException(getRequestUri(response), response.message(), response.code(),
					getErrorBodyAsString(response));
		}
		return ensureNotNull(response.body());
	}

	/**
	 * The result is wrapped in an Optional: a 404 and a successful response with an empty body
	 * both give Optional.empty().
	 */
	@Override
	public Optional<FindingDelta> getPreCommitResult(String publicProjectId) throws ServiceCallException {
		// Guarded by the same license probe as the upload, so each call costs a health-check
		// request first unless the test flag is set.
		ICheckedSupplier<Response<FindingDelta>, ServiceCallException> getPreCommitResult = () ->
				request(getRetrofitClient(), IRetrofit60MelnevoApi.class, api -> api.getPreCommitResult(publicProjectId));
		Response<FindingDelta> response = executeWithLicenseCheck(getPreCommitResult,
				"pre-commit", "Pre-commit findings could not be retrieved due to an invalid license");

		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return Optional.empty();
			}
			throw new ServiceCallException(getRequestUri(response), response.message(), response.code(),
					getErrorBodyAsString(response));
		}
		return Optional.ofNullable(response.body());
	}

	/**
	 * Returns only the baseline names, in the order of the server's array; null on a 404.
	 */
	@Override
	public List<String> getBaselines(String publicProjectId) throws ServiceCallException {
		Response<BaselineInfo[]> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.getBaselines(publicProjectId));
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return null;
			}

			throw new ServiceCallException(getRequestUri(response), response.message(), response.code(),
					getErrorBodyAsString(response));
		}

		BaselineInfo[] baselineInfos = ensureNotNull(response.body());
		// BaselineInfo::getName drops every other field, so callers cannot get dates or
		// descriptions through this method.
		return Arrays.stream(baselineInfos).map(BaselineInfo::getName).collect(Collectors.toList());
	}

	/**
	 * Reads the whole health-check text; a non-success status fails the base-class check instead
	 * of returning false.
	 */
	@Override
	public boolean hasValidLicense() throws ServiceCallException {
		Response<String> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				IRetrofit60MelnevoApi::getHealthStatus);
		// The license state is taken from the health text because this API version has no
		// dedicated license endpoint among those declared below.
		String healthStatus = ensureNotNull(ensureResponseIsSuccessful(response));
		// Best effort: the license state is derived by parsing the health check output.

		return StringUtils.containsAnyIgnoreCase(healthStatus,
				"LICENSE OK", "License Warning: License will expire in less than");
	}

	/**
	 * Maps a project id to its SAP system id; null on a 404.
	 */
	@Override
	public String resolveMelnevoIdToSapSystemID(String publicProjectId) throws ServiceCallException {
		Response<String> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.resolveMelnevoIdToSapSystemID(publicProjectId));
		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return null;
			}
			throw new ServiceCallException(getRequestUri(response), response.message(), response.code(),
					getErrorBodyAsString(response));
		}
		return ensureNotNull(response.body());
	}

	/**
	 * Starts synchronization of the ABAP projects of one SAP system. The body returned on success
	 * serves as the update id that isSynchronizingAbapProjects expects.
	 */
	@Override
	public String synchronizeAbapProjects(String sapSystemId) throws ServiceCallException {
		Response<String> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.synchronizeAbapProjects(sapSystemId));

		if (!response.isSuccessful()) {
			if (response.code() == 404) {
				return null;
			}
			throw new ServiceCallException(getRequestUri(response), response.message(), response.code(),
					getErrorBodyAsString(response));
		}

		return ensureNotNull(response.body());
	}

	@Override
	public boolean isSynchronizingAbapProjects(String sapSystemId, String updateId) throws ServiceCallException {
		Response<Boolean> response = request(getRetrofitClient(), IRetrofit60MelnevoApi.class,
				api -> api.isSynchronizingAbapProjects(sapSystemId, updateId));
		// No 404 special case: an unknown system or update id surfaces through the base-class
		// success check rather than as false.
		return ensureNotNull(ensureResponseIsSuccessful(response));
	}

	/**
	 * Checks the license and only if a valid license is found, then executes the provided service call and returns its
	 * result.
	 *
	 * @throws ServiceCallException If the provided request could not be fulfilled or the license is invalid
	 */
	protected <R> Response<R> executeWithLicenseCheck(
			ICheckedSupplier<Response<R>, ServiceCallException> serviceCall,
			String requestUri, String message) throws ServiceCallException {
		// Because of the short-circuit, when the flag is set hasValidLicense is never called, and
		// no health-check request is sent.
		if (!disableLicenseCheckForTesting && !hasValidLicense()) {
			// The exception uses a fixed status code and no error body, and its URI is built from
			// the caller's label, so it can be told apart from real HTTP failures.
			throw new ServiceCallException(URI.create(requestUri), message, 597, null);
		}

		// The wrapped request runs only here, after the license check has passed; its response is
		// returned unchecked, so callers still inspect its status.
		return serviceCall.get();
	}

	/**
	 * Always unsupported at this API version; the exception names the "pre-commit3" feature and
	 * the version string "6.7".
	 */
	@Override
	public PreCommitResult requestPreCommit3Result(String publicProjectId, String branch,
			PreCommitUploadData uploadData) throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException {
		throw new ApiNotSupportedException("pre-commit3", "6.7");
	}

	@Override
	public PreCommitResult pollPreCommit3Result(String publicProjectId, String token,
			Collection<String> allUniformPaths) throws ServiceCallException, ApiNotSupportedException {
		throw new ApiNotSupportedException("pre-commit3", "6.7");
	}

	/** Internal interface for HTTP calls. Used for auto-generating the HTTP client using Retrofit. */
	private interface IRetrofit60MelnevoApi {

		/** Get Service API Info */
		@GET("api/v6.0/version")
		Call<ServiceApiInfo> getServiceApiInfo();

		/** Get Projects */
		@GET("api/v6.0/projects")
		Call<List<ProjectInfo60Dto>> getProjects();

		/** Get Branches */
		@GET("api/v6.0/projects/{publicProjectId}/branches")
		Call<Legacy64BranchesInfo> getBranchesInfo(@Path("publicProjectId") String publicProjectId);

		/** Get Source Code */
		@GET("api/v6.0/projects/{publicProjectId}/source-code-download/{uniformPath}")
		Call<String> getSourceCode(@Path("publicProjectId") String publicProjectId,
				@Path(value = "uniformPath", encoded = true) String uniformPath, @Query("t") String commit,
				@Query("expectFileUnknown") boolean expectFileUnknown);

		/** Get Findings */
		@GET("api/v6.0/projects/{publicProjectId}/findings/list/with-count")
		Call<FindingsWithCount> getFindings(
				@Path("publicProjectId") String projectId,
				@Query(value = "t") String commit,
				@Query("uniform-path") String uniformPath,
				@Query("baseline") String baseline,
				@Query("include-changed-code-findings") boolean includeChangedCodeFindings,
				@Query("recursive") boolean recursive,
				@Query("all") boolean fetchAll,
				@Query("case-insensitive-path") boolean caseInsensitivePath);

		/** Flag Finding as False Positive */
		@PUT("api/v6.0/projects/{publicProjectId}/findings/false-positive")
		Call<Void> flagFindingAsFalsePositive(@Path("publicProjectId") String projectId,
				@Body FindingBlacklistInfo60Dto blacklistInfo, @Query("t") String commit,
				@Query("operation") String action);

		/** Flag Finding as Tolerated */
		@PUT("api/v6.0/projects/{publicProjectId}/findings/tolerated")
		Call<Void> flagFindingAsTolerated(@Path("publicProjectId") String projectId,
				@Body FindingBlacklistInfo60Dto blacklistInfo, @Query("t") String commit,
				@Query("operation") String action);

		/** Calculate Project Mappings */
		@POST("api/v6.0/projects/{publicProjectId}/auto-prefix-mappings")
		Call<ProjectMapping[]> calculateProjectMappings(@Path("publicProjectId") String projectId,
				@Body List<String> paths, @Query("branch") String branchName);

		/** Get File Extensions for Project */
		@GET("api/v6.0/projects/{publicProjectId}/file-extensions")
		Call<String[]> getFileExtensionsForProject(@Path("publicProjectId") String projectId);

		/** Get Commits for SCM Revision */
		@GET("api/v6.0/projects/{publicProjectId}/revision/{revision}/commits")
		Call<CommitDescriptor[]> getCommitsForRevision(@Path("publicProjectId") String projectId,
				@Path("revision") String revision);

		/** Get PreCommitServerLimits */
		@GET("api/v6.0/pre-commit/server-limits")
		Call<PreCommitServerLimits> getPreCommitServerLimits();

		/** Upload Pre-Commit Data */
		@POST("api/v6.0/projects/{publicProjectId}/pre-commit/{baseCommit}")
		Call<String> uploadPreCommitData(@Path("publicProjectId") String projectId, @Path("baseCommit") String baseCommit,
										 @Query("handleFilePathsCaseInsensitive") boolean handleFilePathsCaseInsensitive,
										 @Body PreCommitUploadData data);

		/** Get Pre-Commit Result */
		@GET("api/v6.0/projects/{publicProjectId}/pre-commit")
		Call<FindingDelta> getPreCommitResult(@Path("publicProjectId") String projectId);

		/** Get Baselines */
		@GET("api/v6.0/projects/{publicProjectId}/baselines")
		Call<BaselineInfo[]> getBaselines(@Path("publicProjectId") String projectId);

		/** Resolve a Melnevo Project to its SAP System Id */
		@GET("api/v6.0/sap-system-id-by-project/{publicProjectId}")
		Call<String> resolveMelnevoIdToSapSystemID(
				@Path("publicProjectId") String projectId);

		/** Synchronize ABAP Projects for a system */
		@POST("api/v6.0/sap-sysid-projects/{sapSystemId}/update")
		Call<String> synchronizeAbapProjects(@Path("sapSystemId") String sapSystemId);

		/** Check for synchronization state of ABAP Projects for a system */
		@GET("api/v6.0/sap-sysid-projects/{sapSystemId}/is-updating/{updateId}")
		Call<Boolean> isSynchronizingAbapProjects(@Path("sapSystemId") String sapSystemId,
				@Path("updateId") String updateId);

		/** Get Health Status. This is used as best effort to retrieve the current license status. */
		@GET("api/v6.0/health-check")
		Call<String> getHealthStatus();

	}
}

/*
 * Talks to a Melnevo server of version 6.0 or later over HTTP. Each public method builds a global
 * or project service URI, runs one GET, POST or PUT through HttpRequest.withHttpClient with a new
 * client from the base class, and turns a null response into an empty result, a null or an
 * exception. A client is only built through create, which first reads the server's ServiceApiInfo
 * from the "version" endpoint so that the base constructor can reject a server whose API range
 * excludes 6.0. Pre-commit upload and result calls are wrapped so that a health-check request runs
 * before them, unless the constructor flag turns this off; endpoints of later versions throw
 * ApiNotSupportedException.
 */
package com.melnevo.ide.commons.client.impl.v60;

import com.google.common.collect.ImmutableSet;
import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.ApiNotSupportedException;
import com.melnevo.ide.commons.client.BranchNotFoundException;
import com.melnevo.ide.commons.client.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.impl.MelnevoIdeServiceClientBase;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.legacy.PrioritizableTestPre80;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.service.findings.FindingBlacklistRequestBody;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientCallable;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.Legacy64BranchesInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.version.Version;

/**
 * Implementation of IIdeServiceClient that is compatible from Melnevo 6.0 onwards.
 */
public class Melnevo60IdeServiceClient extends MelnevoIdeServiceClientBase {

	/** The Melnevo version from which on this client is compatible. */
	private static final Version VERSION_6_0 = new Version(6, 0);

	/**
	 * Makes a network call for the API info before the object exists, so an unreachable or
	 * incompatible server fails here with a ServiceCallException; clients made this way always
	 * have the license check enabled.
	 */
	public static IIdeServiceClient create(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor)
			throws ServiceCallException {
		return new Melnevo60IdeServiceClient(server, httpClientConstructor,
				getServiceApiInfo(server, httpClientConstructor), false);
	}

	/**
	 * The base constructor runs the version check before any field is set, so a rejected server
	 * leaves no half-built instance; the license flag can only be assigned after that check
	 * passes.
	 */
	protected Melnevo60IdeServiceClient(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor,
			ServiceApiInfo serviceApiInfo, boolean disableLicenseCheckForTesting) throws ServiceCallException {
		super(server, httpClientConstructor, serviceApiInfo);

		this.disableLicenseCheckForTesting = disableLicenseCheckForTesting;
	}

	/**
	 * Reads the Melnevo version from the server.
	 *
	 * @param server
	 *            the server to contact
	 * @param httpClientConstructor
	 *            the client constructor to use
	 * @return the Melnevo version of the server pointed to by {@code server}.
	 */
	protected static ServiceApiInfo getServiceApiInfo(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		// The version endpoint is addressed without an API version because the server's supported
		// range is not known yet at this point.
		String url = ServiceClientUris.getGlobal("version", server);
		ServiceApiInfo version = HttpRequest.withHttpClient(httpClientConstructor.apply(server),
				HttpRequest.get(IDeserializationFormat.fromJson(ServiceApiInfo.class), url));

		// A missing body is reported as a 404 failure, so the constructor is never handed a null
		// ServiceApiInfo.
		if (version == null) {
			throw new ServiceCallException(URI.create(url), "Not found", 404, null);
		}

		return version;
	}

	/**
	 * Both the compatibility check in the base constructor and most URIs in this class use this
	 * value, so raising it changes which servers are accepted and which endpoint versions are
	 * called.
	 */
	@Override
	protected Version getUsedApiVersion() {
		return VERSION_6_0;
	}

	@Override
	public Set<String> getProjects() throws ServiceCallException {
		// Deserializes the response as a list of project DTOs and keeps only their id fields.
		List<ProjectInfo60Dto> projectInfos = HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.get(
						IDeserializationFormat.fromJsonList(ProjectInfo60Dto.class),
						ServiceClientUris.getGlobal("projects", server, getUsedApiVersion())));

		// A null response yields an empty set rather than an error.
		if (projectInfos == null) {
			return Collections.emptySet();
		}

		// Collecting into a set drops duplicate ids, so the result can hold fewer entries than the
		// server list.
		return projectInfos.stream().map(projectInfo -> projectInfo.id).collect(Collectors.toSet());
	}

	@Override
	public Set<String> getActiveBranches(String projectName) throws ServiceCallException {
		// Each call sends its own branches request; nothing is cached between this method and
		// getDefaultBranch.
		Legacy64BranchesInfo branch = getBranchesInfo(projectName);

		if (branch == null) {
			return Collections.emptySet();
		}

		// The branch names are copied into an immutable set, so callers cannot modify the returned
		// collection.
		return ImmutableSet.copyOf(branch.getActiveBranchNames());
	}

	@Override
	public String getDefaultBranch(String projectName) throws ServiceCallException {
		Legacy64BranchesInfo branch = getBranchesInfo(projectName);

		if (branch == null) {
			// Returns null, not an exception, when the server sends no branch info.
			return null;
		}

		return branch.getDefaultBranchName();
	}

	/**
	 * Shared by getActiveBranches and getDefaultBranch; it returns whatever the JSON deserializer
	 * yields, including null.
	 */
	private Legacy64BranchesInfo getBranchesInfo(String projectName) throws ServiceCallException {
		return HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.get(
						IDeserializationFormat.fromJson(Legacy64BranchesInfo.class),
						ServiceClientUris.getProject("branches", server, getUsedApiVersion(), projectName)));
	}

	@Override
	public String getSourceCode(String melnevoProject, String uniformPath, CommitDescriptor commitDescriptor)
			throws ServiceCallException {
		// The commit is passed as a URI option and expectFileUnknown is always sent as true; the
		// plain-text body is returned unchanged.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject("source-code-download", server, getUsedApiVersion(),
								melnevoProject, uniformPath,
								ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("expectFileUnknown", Boolean.toString(true)))));
	}

	@Override
	public FindingsWithCount getFindings(String melnevoProject, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException, BranchNotFoundException, ProjectNotFoundException {
		// Single-file lookup: non-recursive and with the "all" flag set to true.
		return getFindings(melnevoProject, uniformPath, caseInsensitivePath, commitDescriptor, baseline,
				includeChangedCodeFindings, false, true);
	}

	@Override
	public FindingsWithCount getFindingsRecursive(String melnevoProject, String uniformPath,
			boolean caseInsensitivePath, CommitDescriptor commitDescriptor, String baseline,
			boolean includeChangedCodeFindings)
			throws ServiceCallException, BranchNotFoundException, ProjectNotFoundException {
		// Folder lookup: recursive, with the "all" flag set to false.
		return getFindings(melnevoProject, uniformPath, caseInsensitivePath, commitDescriptor, baseline,
				includeChangedCodeFindings, true, false);
	}

	private FindingsWithCount getFindings(String melnevoProject, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings, boolean recursive,
			boolean fetchAll)
			throws ServiceCallException, BranchNotFoundException, ProjectNotFoundException {
		// Uses a copy of the server details with a longer timeout, for example 30 seconds becomes
		// 60 with the factor of 2; the shared server field is not changed.
		ServerDetails serverWithIncreasedTimeout = server
				.withTimeOut(server.getTimeoutSeconds() * Melnevo60IdeServiceClient.GET_FINDINGS_TIMEOUT_FACTOR);
		// Optional findings parameters
		FindingsWithCount findings = HttpRequest.withHttpClient(getHttpClient(serverWithIncreasedTimeout),
				HttpRequest.get(
						IDeserializationFormat.fromJson(FindingsWithCount.class),
						ServiceClientUris.getProject("findings/list/with-count", serverWithIncreasedTimeout,
								melnevoProject,
								ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("uniform-path", uniformPath),
								Pair.createPair("baseline", baseline),
								Pair.createPair("include-changed-code-findings", Boolean.toString(includeChangedCodeFindings)),
								Pair.createPair("recursive", Boolean.toString(recursive)),
								Pair.createPair("all", Boolean.toString(fetchAll)),
								Pair.createPair("case-insensitive-path", Boolean.toString(caseInsensitivePath)))));

		if (findings == null) {
			// We throw a ProjectNotFoundException here because the server responded with a 404 when
			// we queried the project of given name
			// which means that the name of the project is incorrect.
			throw new ProjectNotFoundException(melnevoProject);
		}

		// Only an empty findings list costs a second request. If getActiveBranches returns an
		// empty set because the server sent no branch info, every empty result ends in a
		// BranchNotFoundException.
		if (findings.getFindings().isEmpty()
				&& !getActiveBranches(melnevoProject).contains(commitDescriptor.getBranchName())) {
			// An empty result may also mean that the requested branch does not exist, so check for it explicitly.
			throw new BranchNotFoundException(commitDescriptor.getBranchName());
		}

		return findings;
	}

	@Override
	public IdeCheckDescription getCheckDescription(String projectName, Finding finding)
			throws ServiceCallException, ApiNotSupportedException, CheckDescriptionNotFoundException,
			ProjectNotFoundException {
		// Always throws, because the check-description endpoint needs version 6.5.
		throw new ApiNotSupportedException("finding-type-descriptors", "6.5");
	}

	@Override
	public String addFindingBlacklistInfo(String melnevoProjectName, FindingBlacklistInfo blacklistInfo,
			String branchName) throws ServiceCallException {
		// The request body carries the blacklist info together with a one-element list holding its
		// finding id.
		FindingBlacklistRequestBody backlistRequest = new FindingBlacklistRequestBody(blacklistInfo,
				Collections.singletonList(blacklistInfo.getFindingId()));
		// The plain-text response is discarded; the branch is sent as its latest commit and the
		// operation is always "add".
		HttpRequest.withHttpClient(
				getHttpClient(),
				HttpRequest.put(
						ISerializationFormat.toJson(),
						backlistRequest,
						IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject(buildNewFindingsBlacklistUri(blacklistInfo), server,
								getUsedApiVersion(), melnevoProjectName,
								ServiceClientUris.createCommitDescriptorOption(
										CommitDescriptor.latestOnBranch(branchName)),
								Pair.createPair("operation", "add"))));
		// The fixed "success" is returned whenever the PUT completes without throwing, whatever
		// the server replied.
		return "success";
	}

	/**
	 * Picks the endpoint from the blacklist type: FALSE_POSITIVE gives "findings/false-positive",
	 * and every other type gives "findings/tolerated".
	 */
	private static String buildNewFindingsBlacklistUri(FindingBlacklistInfo blacklistInfo) {
		String uri = "findings/";
		if (blacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE) {
			uri += "false-positive";
		} else {
			uri += "tolerated";
		}
		return uri;
	}

	@Override
	public List<ProjectMapping> calculateProjectMappings(String projectName, List<String> filePaths, String branchName)
			throws ServiceCallException {
		// The file paths are posted as a JSON body, the branch goes in as a query option, and the
		// returned array is converted to a list.
		ProjectMapping[] projectMappings = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.post(ISerializationFormat.toJson(), filePaths,
						IDeserializationFormat.fromJson(ProjectMapping[].class),
						ServiceClientUris.getProject("auto-prefix-mappings", server, getUsedApiVersion(), projectName,
								Pair.createPair("branch", branchName))));
		return ServiceClientUtils.arrayToList(projectMappings);
	}

	@Override
	public Set<String> getFileExtensionsForProject(String project) throws ServiceCallException {
		// The extension array is turned into a set, so duplicate extensions collapse.
		String[] fileExtensionsForProject = HttpRequest
				.withHttpClient(getHttpClient(),
						HttpRequest.get(IDeserializationFormat.fromJson(String[].class), ServiceClientUris.getProject(
								"file-extensions", server, getUsedApiVersion(), project)));
		return ServiceClientUtils.arrayToSet(fileExtensionsForProject);
	}

	@Override
	public List<CommitDescriptor> getCommitsForRevision(String projectAlias, String revision)
			throws ServiceCallException, ProjectNotFoundException {
		// The revision and "/commits" are joined into one path argument, so revision "1234" is
		// sent as "1234/commits".
		CommitDescriptor[] commitsForRevision = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(CommitDescriptor[].class),
						ServiceClientUris.getProject("revision", server, getUsedApiVersion(),
								projectAlias, revision + "/commits")));

		if (commitsForRevision == null) {
			// The server responded with a NOT_FOUND error code so the specified project does not exist
			throw new ProjectNotFoundException(projectAlias);
		}

		return ServiceClientUtils.arrayToList(commitsForRevision);
	}

	@Override
	public PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException {
		// A global endpoint with no project and no license check.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(PreCommitServerLimits.class),
						ServiceClientUris.getGlobal("pre-commit/server-limits", server, getUsedApiVersion())));
	}

	/**
	 * Sends two requests when the license check is on: the health check first, then the upload.
	 * The case-insensitive flag is always true.
	 */
	@Override
	public String uploadPreCommitData(String projectName, CommitDescriptor baseCommit, PreCommitUploadData data)
			throws ServiceCallException {
		// force case insensitive processing of the uploaded file paths
		return HttpRequest.withHttpClient(getHttpClient(),
				postWithLicenseCheck(ISerializationFormat.toJson(), data,
						IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject("pre-commit", server, getUsedApiVersion(), projectName,
								baseCommit.toServiceCallFormat(),
								Pair.createPair("handleFilePathsCaseInsensitive", true)),
						"Pre-commit upload aborted due to an invalid license"));
	}

	@Override
	public Optional<FindingDelta> getPreCommitResult(String projectName) throws ServiceCallException {
		// A null body, which the interface documents as no user found, becomes an empty Optional;
		// a failed license check throws instead.
		return Optional.ofNullable(HttpRequest.withHttpClient(getHttpClient(),
				getWithLicenseCheck(IDeserializationFormat.fromJson(FindingDelta.class),
						ServiceClientUris.getProject("pre-commit", server, getUsedApiVersion(), projectName),
						"Pre-commit findings could not be retrieved due to an invalid license")));
	}

	@Override
	public List<String> getBaselines(String projectName) throws ServiceCallException {
		// Only the baseline names are kept, in the order the server returned them.
		BaselineInfo[] baselineInfos = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(BaselineInfo[].class),
						ServiceClientUris.getProject("baselines", server, getUsedApiVersion(), projectName)));
		return ServiceClientUtils.arrayToList(baselineInfos).stream().map(BaselineInfo::getName)
				.collect(Collectors.toList());
	}

	@Override
	public List<PrioritizableTestPre80> getTestsImpactedByCommit(String projectName, CommitDescriptor commit,
			String... partitions) throws ServiceCallException {

		// Create a baseline commit descriptor by adding a p1 to the end of the given timestamp
		ListMap<String, String> options = ListMap.fromNonEmptyPairs(
				Pair.createPair("baseline", commit.toServiceCallFormat() + "p1"),
				Pair.createPair("end", commit.toServiceCallFormat()),
				Pair.createPair("ensure-processed", Boolean.toString(false)));
		// Each partition is added under the same "partitions" key, so "a" and "b" give two
		// entries; with no partitions the options keep only the three fixed pairs.
		for (String partition : partitions) {
			options.add("partitions", partition);
		}

		// The fixed options and the partitions built above are the only query parameters sent.
		PrioritizableTestPre80[] testsImpactedByCommit = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(PrioritizableTestPre80[].class),
						ServiceClientUris.getProject("impacted-tests", server, projectName, options)));
		return ServiceClientUtils.arrayToList(testsImpactedByCommit);
	}

	/**
	 * Whether requests are executed without checking the license first.
	 */
	private final boolean disableLicenseCheckForTesting;

	@Override
	public boolean hasValidLicense() throws ServiceCallException {
		// The health-check body is plain text and is checked with a case-insensitive substring
		// match; a null body matches nothing and gives false.
		String healthStatus = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.asPlainText(), ServiceClientUris.getGlobal("health-check",
						server)));

		// A license that is about to expire still counts as valid, an expired one does not.
		return StringUtils.containsAnyIgnoreCase(healthStatus,
				"LICENSE OK",
				"License Warning: License will expire in less than");
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(String projectId) throws ServiceCallException {
		// The project id is appended straight into the global path.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.asPlainText(),
						ServiceClientUris.getGlobal("sap-system-id-by-project/" + projectId, server)));
	}

	@Override
	public String updateSapSystem(String sapSystemId) throws ServiceCallException {
		// A body-less POST whose plain-text reply is the job id that isUpdatingSapSystem takes as
		// updateId.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.post(IDeserializationFormat.asPlainText(),
						ServiceClientUris.getGlobal("sap-sysid-projects/" + sapSystemId + "/update", server)));
	}

	@Override
	public boolean isUpdatingSapSystem(String sapSystemId, String updateId) throws ServiceCallException {
		// Boolean.parseBoolean yields true only for "true" in any case; a null or any other reply
		// counts as not updating.
		return Boolean.parseBoolean(HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.asPlainText(),
						ServiceClientUris.getGlobal("sap-sysid-projects/" + sapSystemId + "/is-updating/" + updateId,
								server))));
	}

	/**
	 * Wraps a GET so that a license check runs first; it is protected so subclasses can reuse it.
	 */
	protected <R> ServiceClientCallable<R> getWithLicenseCheck(IDeserializationFormat<R> deserializationFormat,
			String uri, String message) {
		return executeWithLicenseCheck(uri, HttpRequest.get(deserializationFormat, uri), message);
	}

	/**
	 * The POST is only built here; the license check runs later, when withHttpClient calls the
	 * returned callable.
	 */
	private <S, T extends S, R> ServiceClientCallable<R> postWithLicenseCheck(ISerializationFormat<S> serializationFormat, T data,
			IDeserializationFormat<R> deserializationFormat, String uri, String message) {
		return executeWithLicenseCheck(uri, HttpRequest.post(serializationFormat, data, deserializationFormat, uri),
				message);
	}

	/**
	 * The PUT counterpart of the POST wrapper, protected so subclasses can reuse it.
	 */
	protected <S, T extends S, R> ServiceClientCallable<R> putWithLicenseCheck(ISerializationFormat<S> serializationFormat, T data,
			IDeserializationFormat<R> deserializationFormat, String uri, String message) {
		return executeWithLicenseCheck(uri, HttpRequest.put(serializationFormat, data, deserializationFormat, uri),
				message);
	}

	/**
	 * Executes the given request only if the license is valid. Otherwise a {@link ServiceCallException}
	 * with the {@link #LICENSE_EXPIRED_STATUS_CODE} is thrown with the given error message.
	 *
	 * @param requestUri
	 * 		the request URI of the request to check
	 * @param originalRequest
	 * 		the request to execute if the license is valid.
	 * @param message
	 * 		the error message to use for the {@link ServiceCallException} if no license is valid.
	 */
	private <R> ServiceClientCallable<R> executeWithLicenseCheck(String requestUri,
			ServiceClientCallable<R> originalRequest, String message) {
		// With the flag set, the request is returned unchanged and no health-check call is made.
		if (disableLicenseCheckForTesting) {
			return originalRequest;
		}
		// The check is deferred into the callable, so it runs each time the request is executed,
		// not when it is built.
		return (serviceClient) -> {
			// hasValidLicense opens its own HTTP client, separate from the one that runs the
			// wrapped request.
			if (!hasValidLicense()) {
				// Uses the interface's status code 597 so callers can tell a license failure from
				// other HTTP errors.
				throw new ServiceCallException(URI.create(requestUri), message,
						LICENSE_EXPIRED_STATUS_CODE, null);
			}
			return originalRequest.call(serviceClient);
		};
	}

	@Override
	public PreCommitResult requestPreCommit3Result(String projectName, String branchName,
			PreCommitUploadData uploadData) throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException {
		// Always throws, because pre-commit 3 needs version 6.7.
		throw new ApiNotSupportedException("pre-commit3", "6.7");
	}

	@Override
	public PreCommitResult pollPreCommit3Result(String projectName, String commitToken,
			Collection<String> allUploadedFiles) throws ServiceCallException, ApiNotSupportedException {
		// Polling throws for the same reason as requesting.
		throw new ApiNotSupportedException("pre-commit3", "6.7");
	}
}

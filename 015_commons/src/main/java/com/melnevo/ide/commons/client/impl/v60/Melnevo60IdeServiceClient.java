/*
 * Talks to the IDE-facing REST API of a 6.0 server. Each method builds a URI with
 * ServiceClientUris, wraps a GET, PUT or POST with its JSON or plain-text format into a
 * ServiceClientCallable, and runs it through HttpRequest.withHttpClient on the client supplied by
 * the base class. Creating an instance first reads ServiceApiInfo from the global version endpoint
 * and hands it to the base constructor. Pre-commit upload and retrieval are wrapped so that a
 * health-check license probe runs first. Findings lookups separate a missing project from a
 * missing branch, and features from later APIs throw ApiNotSupportedException.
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
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientCallable;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.Legacy64BranchesInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.version.Version;

public class Melnevo60IdeServiceClient extends MelnevoIdeServiceClientBase {

	/**
	 * Returned by getUsedApiVersion and passed into most URIs. The findings, health-check, version
	 * and SAP endpoints are built without it.
	 */
	private static final Version VERSION_6_0 = new Version(6, 0);

	/**
	 * When true, executeWithLicenseCheck hands back the request unchanged, so no health-check call
	 * precedes pre-commit requests; create always passes false.
	 */
	private final boolean disableLicenseCheckForTesting;

	public static IIdeServiceClient create(NamedServerDetails server,
			Function<NamedServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		// The version lookup runs before the constructor, so a server that cannot answer it makes
		// create throw instead of returning a client.
		return new Melnevo60IdeServiceClient(server, httpClientConstructor,
				getServiceApiInfo(server, httpClientConstructor), false);
	}

	protected Melnevo60IdeServiceClient(NamedServerDetails server,
			Function<NamedServerDetails, CloseableHttpClient> httpClientConstructor, ServiceApiInfo serviceApiInfo,
			boolean disableLicenseCheckForTesting) throws ServiceCallException {
		super(server, httpClientConstructor, serviceApiInfo);
		this.disableLicenseCheckForTesting = disableLicenseCheckForTesting;
	}

	protected static ServiceApiInfo getServiceApiInfo(NamedServerDetails server,
			Function<NamedServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		String url = ServiceClientUris.getGlobal("version", server);
		// A separate HTTP client is built just for this one request, because the instance and its
		// own client do not exist yet.
		CloseableHttpClient httpClient = httpClientConstructor.apply(server);
		ServiceApiInfo version;
		try {
			version = HttpRequest.withHttpClient(httpClient,
					HttpRequest.get(IDeserializationFormat.fromJson(ServiceApiInfo.class), url));
		} finally {
			// Closed in finally so the temporary client is released even when the request throws.
			HttpClientUtils.closeQuietly(httpClient);
		}
		// A null body is reported as a 404-style ServiceCallException carrying the version URL,
		// rather than returning null to the constructor.
		if (version == null) {
			throw new ServiceCallException(URI.create(url), "Not found", 404, null);
		}
		return version;
	}

	@Override
	protected Version getUsedApiVersion() {
		return VERSION_6_0;
	}

	@Override
	public Set<String> getProjects() throws ServiceCallException {
		List<ProjectInfo60Dto> projectInfos = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJsonList(ProjectInfo60Dto.class),
						ServiceClientUris.getGlobal("projects", server, getUsedApiVersion())));

		// A null response yields an empty set, so callers never see null here.
		if (projectInfos == null) {
			return Collections.emptySet();
		}
		// Only the id field of each DTO is kept; duplicate ids collapse into one set entry.
		return projectInfos.stream().map(projectInfo -> projectInfo.id).collect(Collectors.toSet());
	}

	@Override
	public Set<String> getActiveBranches(String publicProjectId) throws ServiceCallException {
		Legacy64BranchesInfo branchesInfo = getBranchesInfo(publicProjectId);

		if (branchesInfo == null) {
			return Collections.emptySet();
		}

		// Copied into a Guava ImmutableSet, so callers cannot modify the result.
		return ImmutableSet.copyOf(branchesInfo.getActiveBranchNames());
	}

	@Override
	public String getDefaultBranch(String publicProjectId) throws ServiceCallException {
		Legacy64BranchesInfo branchesInfo = getBranchesInfo(publicProjectId);

		if (branchesInfo == null) {
			return null;
		}

		return branchesInfo.getDefaultBranchName();
	}

	/**
	 * Shared by getActiveBranches and getDefaultBranch; every call sends its own request, so
	 * nothing is cached between them.
	 */
	private Legacy64BranchesInfo getBranchesInfo(String publicProjectId) throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(Legacy64BranchesInfo.class),
						ServiceClientUris.getProject("branches", server, getUsedApiVersion(), publicProjectId)));
	}

	@Override
	public String getSourceCode(String publicProjectId, String uniformPath, CommitDescriptor commitDescriptor)
			throws ServiceCallException {
		// The commit descriptor becomes a query option, and expectFileUnknown=true is always sent
		// along with it.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject("source-code-download", server, getUsedApiVersion(),
								publicProjectId, uniformPath,
								ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("expectFileUnknown", Boolean.toString(true)))));
	}

	@Override
	public FindingsWithCount getFindings(String publicProjectId, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException, BranchNotFoundException, ProjectNotFoundException {
		// Non-recursive lookup: recursive=false and all=true.
		return getFindings(publicProjectId, uniformPath, caseInsensitivePath, commitDescriptor, baseline,
				includeChangedCodeFindings, false, true);
	}

	@Override
	public FindingsWithCount getFindingsRecursive(String publicProjectId, String uniformPath,
			boolean caseInsensitivePath, CommitDescriptor commitDescriptor, String baseline,
			boolean includeChangedCodeFindings) throws ServiceCallException, BranchNotFoundException,
			ProjectNotFoundException {
		// Recursive lookup: recursive=true and all=false, the opposite flags from getFindings.
		return getFindings(publicProjectId, uniformPath, caseInsensitivePath, commitDescriptor, baseline,
				includeChangedCodeFindings, true, false);
	}

	private FindingsWithCount getFindings(String publicProjectId, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings, boolean recursive,
			boolean fetchAll) throws ServiceCallException, BranchNotFoundException, ProjectNotFoundException {
		// The timeout is multiplied by GET_FINDINGS_TIMEOUT_FACTOR (2), so 30 seconds becomes 60.
		// The copy is used to build this URI, which, unlike most calls here, carries no API
		// version.
		ServerDetails serverWithIncreasedTimeout = server.withTimeOut(server.getTimeoutSeconds() * GET_FINDINGS_TIMEOUT_FACTOR);
		FindingsWithCount findings = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(FindingsWithCount.class),
						ServiceClientUris.getProject("findings/list/with-count", serverWithIncreasedTimeout,
								publicProjectId,
								ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("uniform-path", uniformPath),
								Pair.createPair("baseline", baseline),
								Pair.createPair("include-changed-code-findings", Boolean.toString(includeChangedCodeFindings)),
								Pair.createPair("recursive", Boolean.toString(recursive)),
								Pair.createPair("all", Boolean.toString(fetchAll)),
								Pair.createPair("case-insensitive-path", Boolean.toString(caseInsensitivePath)))));

		// A null body is taken to mean the project is unknown. The branch check below only runs
		// for an empty list, and then costs one extra branches request. If the branches info is
		// null, getActiveBranches returns an empty set, so every empty result becomes
		// BranchNotFoundException. commitDescriptor must be non-null on that path.
		if (findings == null) {
			throw new ProjectNotFoundException(publicProjectId);
		} else if (findings.getFindings().isEmpty() &&
				!getActiveBranches(publicProjectId).contains(commitDescriptor.getBranchName())) {
			// An empty findings list may also mean that the requested branch does not exist,
			// so the branch is checked to tell both cases apart.
			throw new BranchNotFoundException(commitDescriptor.getBranchName());
		} else {
			return findings;
		}
	}

	@Override
	public IdeCheckDescription getCheckDescription(String publicProjectId, Finding finding)
			throws ServiceCallException, ApiNotSupportedException, CheckDescriptionNotFoundException,
			ProjectNotFoundException {
		// Always throws, naming the finding-type-descriptors API and version 6.5.
		throw new ApiNotSupportedException("finding-type-descriptors", "6.5");
	}

	@Override
	public String flagFindingAsFalsePositive(String publicProjectId, String user, IIdeIdentifiableFinding finding,
			long timestamp, String branchName, String rationale) throws ServiceCallException {
		// The finding, timestamp, user and rationale go into the DTO body; only the branch reaches
		// the URI, as its latest commit.
		FindingBlacklistInfo60Dto backlistRequest = new FindingBlacklistInfo60Dto(finding, timestamp, user, rationale,
				FindingBlacklistInfo60Dto.EFindingBlacklistType.FALSE_POSITIVE);

		HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.put(ISerializationFormat.toJson(), backlistRequest,
						IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject("findings/false-positive", server, getUsedApiVersion(),
								publicProjectId,
								ServiceClientUris.createCommitDescriptorOption(
										CommitDescriptor.latestOnBranch(branchName)),
								Pair.createPair("operation", "add"))));

		// The plain-text response is discarded, and "success" is returned whenever the PUT does
		// not throw.
		return "success";
	}

	@Override
	public String flagFindingAsTolerated(String publicProjectId, String user, IIdeIdentifiableFinding finding,
			long timestamp, String branchName, String rationale)
			throws ServiceCallException {
		// Same request shape as flagFindingAsFalsePositive, but with type TOLERATION and the
		// findings/tolerated endpoint.
		FindingBlacklistInfo60Dto backlistRequest = new FindingBlacklistInfo60Dto(finding, timestamp, user, rationale,
				FindingBlacklistInfo60Dto.EFindingBlacklistType.TOLERATION);

		HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.put(ISerializationFormat.toJson(), backlistRequest,
						IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject("findings/tolerated", server, getUsedApiVersion(), publicProjectId,
								ServiceClientUris.createCommitDescriptorOption(
										CommitDescriptor.latestOnBranch(branchName)), Pair.createPair("operation", "add"))));
		// As above, the response body is ignored and a fixed "success" is returned.
		return "success";
	}

	@Override
	public List<ProjectMapping> calculateProjectMappings(String publicProjectId, List<String> paths, String branchName)
			throws ServiceCallException {
		// The paths list is the JSON body of a POST, and the branch is passed as a query
		// parameter.
		ProjectMapping[] projectMappings = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.post(ISerializationFormat.toJson(), paths,
						IDeserializationFormat.fromJson(ProjectMapping[].class),
						ServiceClientUris.getProject("auto-prefix-mappings", server, getUsedApiVersion(), publicProjectId,
								Pair.createPair("branch", branchName))));
		// The array from the server is converted with ServiceClientUtils.arrayToList.
		return ServiceClientUtils.arrayToList(projectMappings);
	}

	@Override
	public Set<String> getFileExtensionsForProject(String publicProjectId) throws ServiceCallException {
		String[] fileExtensionsForProject = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(String[].class),
						ServiceClientUris.getProject("file-extensions", server, getUsedApiVersion(), publicProjectId)));
		// Converted to a set, so repeated extensions from the server appear once.
		return ServiceClientUtils.arrayToSet(fileExtensionsForProject);
	}

	@Override
	public List<CommitDescriptor> getCommitsForRevision(String publicProjectId, String revision)
			throws ServiceCallException, ProjectNotFoundException {
		// The revision is concatenated into the path as "<revision>/commits", so it must be usable
		// as a path segment.
		CommitDescriptor[] commitsForRevision = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(CommitDescriptor[].class),
						ServiceClientUris.getProject("revision", server, getUsedApiVersion(), publicProjectId,
								revision + "/commits")));
		// As with findings, a null body is treated as an unknown project.
		if (commitsForRevision == null) {
			throw new ProjectNotFoundException(publicProjectId);
		}

		return ServiceClientUtils.arrayToList(commitsForRevision);
	}

	@Override
	public PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException {
		// A global endpoint, so no project id is needed; the raw deserialized object, possibly
		// null, is returned.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(PreCommitServerLimits.class),
						ServiceClientUris.getGlobal("pre-commit/server-limits", server, getUsedApiVersion())));
	}

	@Override
	public String uploadPreCommitData(String publicProjectId, CommitDescriptor baseCommit, PreCommitUploadData data)
			throws ServiceCallException {
		// The base commit becomes a path part in its service-call format, and
		// handleFilePathsCaseInsensitive=true is always sent. The license probe runs before the
		// POST unless the test flag is set.
		return HttpRequest.withHttpClient(getHttpClient(),
				postWithLicenseCheck(ISerializationFormat.toJson(), data, IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject("pre-commit", server, getUsedApiVersion(), publicProjectId, baseCommit.toServiceCallFormat(),
								Pair.createPair("handleFilePathsCaseInsensitive", true)),
						"Pre-commit upload aborted due to an invalid license"));
	}

	@Override
	public Optional<FindingDelta> getPreCommitResult(String publicProjectId) throws ServiceCallException {
		// A null FindingDelta becomes Optional.empty(). An invalid license throws instead of
		// returning empty.
		return Optional
				.ofNullable(HttpRequest.withHttpClient(getHttpClient(),
								getWithLicenseCheck(IDeserializationFormat.fromJson(FindingDelta.class),
										ServiceClientUris.getProject("pre-commit", server, getUsedApiVersion(),
												publicProjectId), "Pre-commit findings could not be retrieved due to an invalid license")));
	}

	@Override
	public List<String> getBaselines(String publicProjectId) throws ServiceCallException {
		// Baseline objects are fetched and reduced to their names; the order of the server array
		// is kept.
		BaselineInfo[] baselineInfos = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(BaselineInfo[].class),
						ServiceClientUris.getProject("baselines", server, getUsedApiVersion(), publicProjectId)));

		return ServiceClientUtils.arrayToList(baselineInfos).stream().map(BaselineInfo::getName)
				.collect(Collectors.toList());
	}

	@Override
	public boolean hasValidLicense() throws ServiceCallException {
		// Fetched from the global health-check endpoint, which carries no API version.
		String healthStatus = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.asPlainText(),
						ServiceClientUris.getGlobal("health-check", server)));

		// Matched case-insensitively, so a license about to expire still counts as valid. Any
		// other text, or a null body, gives false.
		return StringUtils.containsAnyIgnoreCase(healthStatus, "LICENSE OK", "License Warning: License will expire in less than");
	}

	@Override
	public String resolveMelnevoIdToSapSystemID(String publicProjectId) throws ServiceCallException {
		// The project id is appended to the path without encoding, and the plain-text body is
		// returned as the SAP system id.
		return HttpRequest.withHttpClient(getHttpClient(), HttpRequest.get(IDeserializationFormat.asPlainText(),
				ServiceClientUris.getGlobal("sap-system-id-by-project/" + publicProjectId, server)));
	}

	@Override
	public String updateSapSystem(String sapSystemId) throws ServiceCallException {
		// POSTs with no body and returns the plain-text response, which the interface describes as
		// the status update id.
		return HttpRequest.withHttpClient(getHttpClient(), HttpRequest.post(IDeserializationFormat.asPlainText(),
				ServiceClientUris.getGlobal("sap-sysid-projects/" + sapSystemId + "/update", server)));
	}

	@Override
	public boolean isUpdatingSapSystem(String sapSystemId, String updateId) throws ServiceCallException {
		// Boolean.parseBoolean yields true only for "true" in any case; any other text or null
		// reads as not updating.
		return Boolean.parseBoolean(HttpRequest.withHttpClient(getHttpClient(), HttpRequest.get(
				IDeserializationFormat.asPlainText(),
				ServiceClientUris.getGlobal("sap-sysid-projects/" + sapSystemId + "/is-updating/" + updateId,
						server))));
	}

	protected <R> ServiceClientCallable<R> getWithLicenseCheck(IDeserializationFormat<R> deserializationFormat,
															   String uri, String message) {
		// The URI string is passed separately so that a license failure can report it in its
		// exception.
		return executeWithLicenseCheck(uri, HttpRequest.get(deserializationFormat, uri), message);
	}

	private <S, T extends S, R> ServiceClientCallable<R> postWithLicenseCheck(
			ISerializationFormat<S> serializationFormat, T data, IDeserializationFormat<R> deserializationFormat,
			String uri, String message) {
		// Used by uploadPreCommitData; same wrapping as the GET variant.
		return executeWithLicenseCheck(uri,
				HttpRequest.post(serializationFormat, data, deserializationFormat, uri), message);
	}

	protected <S, T extends S, R> ServiceClientCallable<R> putWithLicenseCheck(
			ISerializationFormat<S> serializationFormat, T data, IDeserializationFormat<R> deserializationFormat,
			String uri, String message) {
		// Protected like the GET variant, so subclasses can reuse it.
		return executeWithLicenseCheck(uri,
				HttpRequest.put(serializationFormat, data, deserializationFormat, uri), message);
	}

	/**
	 * The license check runs each time the returned callable is called, not when it is built. It
	 * goes through hasValidLicense on this instance's own client instead of the serviceClient
	 * argument. A failed check throws a ServiceCallException with status 597
	 * (LICENSE_EXPIRED_STATUS_CODE) and the caller's message, and the original request is never
	 * sent.
	 */
	private <R> ServiceClientCallable<R> executeWithLicenseCheck(String requestUri,
																 ServiceClientCallable<R> originalRequest, String message) {
		if (disableLicenseCheckForTesting) {
			return originalRequest;
		}
		return serviceClient -> {
			if (!hasValidLicense()) {
				throw new ServiceCallException(URI.create(requestUri), message, LICENSE_EXPIRED_STATUS_CODE, null);
			}
			return originalRequest.call(serviceClient);
		};
	}

	@Override
	public PreCommitResult requestPreCommit3Result(String publicProjectId, String branch, PreCommitUploadData uploadData)
			throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException {
		// Always throws, naming the pre-commit3 API and version 6.7.
		throw new ApiNotSupportedException("pre-commit3", "6.7");
	}

	@Override
	public PreCommitResult pollPreCommit3Result(String publicProjectId, String token,
												Collection<String> allUniformPaths) throws ServiceCallException, ApiNotSupportedException {
		// Same as requestPreCommit3Result, so polling is unavailable on this API version too.
		throw new ApiNotSupportedException("pre-commit3", "6.7");
	}
}

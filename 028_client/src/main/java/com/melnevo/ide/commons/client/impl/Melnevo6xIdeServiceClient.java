/*
 * Talks to the IDE service of a server that must offer the 6.x API, implementing each operation as
 * a single HTTP request. The static factory first asks the global "version" endpoint for the
 * server's supported API range, and the constructor rejects servers whose range does not satisfy
 * 6.0. Each method then asks the stored client function for an HTTP client built from the stored
 * server details. It builds a global or project-scoped URI with query options, sends a GET, POST
 * or PUT through HttpRequest, and deserializes JSON or plain text into the returned type.
 * Instances keep no mutable state, so calls need no particular order apart from constructing the
 * client through create.
 */
package com.melnevo.ide.commons.client.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.melnevo.commons.ServiceApiInfo;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.IServiceCallFunction;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.findings.FindingBlacklistRequestBody;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.version.Version;

/**
 * This class is responsible for communication with the IDE service module within the Melnevo server. This
 * implementation only supports servers compatible with the 6.x API.
 */
public class Melnevo6xIdeServiceClient implements IIdeServiceClient {

	/** The lowest supported version of this client. */
	private static final Version VERSION_6_0 = new Version(6, 0);

	/**
	 * Turns server details into an HTTP client; it is applied on every request, and the findings
	 * calls pass it a copy of the server details with a longer timeout instead of the stored one.
	 */
	private final IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor;

	/** The entry point and credentials for the Melnevo server. */
	private final ServerDetails server;

	/**
	 * Creates an instance based on the given {@link ServerDetails}. This will fetch the API version of the server and
	 * check that it is compatible with this client.
	 */
	public static IIdeServiceClient create(ServerDetails server,
			IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor)
			throws ServiceCallException {

		// The version lookup runs before the constructor, so an incompatible or unreachable server
		// fails here and no instance is ever returned for it.
		return new Melnevo6xIdeServiceClient(server, httpClientConstructor,
				getServiceApiInfo(server, httpClientConstructor));
	}

	/**
	 * Takes already fetched API info so tests can check the compatibility rule without a server;
	 * it makes no network call itself.
	 */
	@VisibleForTesting
	Melnevo6xIdeServiceClient(ServerDetails server,
			IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor,
			ServiceApiInfo serviceApiInfo) throws ServiceCallException {
		Version minSupportedApiVersion = serviceApiInfo.getMinApiVersion();
		Version maxSupportedApiVersion = serviceApiInfo.getMaxApiVersion();

		// The server is accepted only when isSatisfied reports 6.0 as fitting the server's range;
		// the maximum is passed first and the minimum second.
		if (!VERSION_6_0.isSatisfied(maxSupportedApiVersion, minSupportedApiVersion)) {
			// The message names only the server's maximum API version, not its minimum.
			throw new ServiceCallException(String
					.format("Server version %s is not compatible with the v6.x service client", maxSupportedApiVersion));
		}
		// Fields are assigned only after the version check passes, so a constructed instance
		// always stands for a compatible server.
		this.httpClientConstructor = httpClientConstructor;
		this.server = server;
	}

	/**
	 * Returns the service version. Returns the non-optional service version in a usable format or throws an exception
	 * if no service version is installed.
	 */
	private static ServiceApiInfo getServiceApiInfo(ServerDetails server,
			IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor)
			throws ServiceCallException {
		// Uses the global URI overload without an API version, since the supported version is not
		// yet known at this point.
		ServiceApiInfo serviceApiInfo = HttpRequest.withHttpClient(httpClientConstructor.apply(server),
				HttpRequest.get(IDeserializationFormat.fromJson(ServiceApiInfo.class),
						ServiceClientUris.getGlobal("version", server)));
		// A null body is taken to mean the server has no "version" service, which is reported as a
		// server that is too old.
		if (serviceApiInfo == null) {
			throw new ServiceCallException("Melnevo Server Version is lower than 5.8; 'version' service not supported.");
		}
		return serviceApiInfo;
	}

	private CloseableHttpClient getHttpClient() throws ServiceCallException {
		// Applies the stored function anew for each request; whether it returns a new client or a
		// shared one is up to that function.
		return httpClientConstructor.apply(server);
	}

	/** Return the version used by the service. */
	protected Version getUsedApiVersion() {
		// Calls that pass this value to ServiceClientUris embed it in their URIs; the findings,
		// impacted-tests and test-coverage calls do not pass it, so an override does not change
		// those.
		return VERSION_6_0;
	}

	@Override
	public boolean canConnect() throws ServiceCallException {
		// Connectivity is judged by a real project listing, so a failed request surfaces as a
		// ServiceCallException rather than as false.
		return this.getProjects() != null;
	}

	@Override
	public Set<PublicProjectId> getProjects() throws ServiceCallException {
		String[] projects = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(String[].class),
						ServiceClientUris.getGlobal("projects/aliases", server, getUsedApiVersion())));

		// The server's project alias strings are converted into project ids.
		return PublicProjectId.of(ServiceClientUtils.arrayToSet(projects));
	}

	@Override
	public Set<String> getActiveBranches(PublicProjectId projectId) throws ServiceCallException {
		// Shares one branches request with getDefaultBranch.
		BranchesInfo branchesInfo = getBranchesInfo(projectId);
		if (branchesInfo == null) {
			// A null response body gives an empty set instead of null.
			return Collections.emptySet();
		}
		// The names are copied into an immutable set, so callers cannot alter the response object
		// through the result.
		return ImmutableSet.copyOf(branchesInfo.getActiveBranchNames());
	}

	@Override
	public String getDefaultBranch(PublicProjectId projectId) throws ServiceCallException {
		BranchesInfo branchesInfo = getBranchesInfo(projectId);
		if (branchesInfo == null) {
			// A missing response body is handled like a project without a default branch.
			return null;
		}
		return branchesInfo.getDefaultBranchName();
	}

	/** Returns branch information for the given project. */
	private BranchesInfo getBranchesInfo(PublicProjectId projectId) throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(BranchesInfo.class),
						ServiceClientUris.getProject("branches", server, getUsedApiVersion(), projectId)));
	}

	@Override
	public String getSourceCode(PublicProjectId projectId, String uniformPath, CommitDescriptor commitDescriptor)
			throws ServiceCallException {
		// The file content is returned as plain text rather than parsed from JSON.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject("source-code-download", server, getUsedApiVersion(), projectId,
								uniformPath, ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
								// Tell the server that the file may not be known to it.
								Pair.createPair("expectFileUnknown", Boolean.toString(true)))));
	}

	@Override
	public FindingsWithCount getFindings(PublicProjectId projectId, String uniformPath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException {
		// A flat request: not recursive, and with "all" set so that every finding for the path is
		// requested.
		return getFindings(projectId, uniformPath, commitDescriptor, baseline, includeChangedCodeFindings, false, true);
	}

	@Override
	public FindingsWithCount getFindingsRecursive(PublicProjectId projectId, String uniformPath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException {
		// A recursive request covers the path and its children, with "all" set to false.
		return getFindings(projectId, uniformPath, commitDescriptor, baseline, includeChangedCodeFindings, true, false);
	}

	private FindingsWithCount getFindings(PublicProjectId projectId, String uniformPath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings, boolean recursive,
			boolean fetchAll)
			throws ServiceCallException {
		// Findings lists can take longer to compute, so the timeout is multiplied by the factor;
		// for example, 30 seconds becomes 60.
		ServerDetails serverWithIncreasedTimeout = server.withTimeOut(server.getTimeoutSeconds() * GET_FINDINGS_TIMEOUT_FACTOR);
		// Both the client and the URI are built from the extended server details, so the longer
		// timeout applies to this request only.
		return HttpRequest.withHttpClient(httpClientConstructor.apply(serverWithIncreasedTimeout),
				HttpRequest.get(IDeserializationFormat.fromJson(FindingsWithCount.class),
						ServiceClientUris.getProject("findings/list/with-count", serverWithIncreasedTimeout, projectId,
								ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("uniform-path", uniformPath),
								Pair.createPair("baseline", baseline),
								Pair.createPair("include-changed-code-findings", Boolean.toString(includeChangedCodeFindings)),
								Pair.createPair("recursive", Boolean.toString(recursive)),
								Pair.createPair("all", Boolean.toString(fetchAll)))));
	}

	@Override
	public String addFindingBlacklistInfo(PublicProjectId projectId, FindingBlacklistInfo findingBlacklistInfo,
			String branchName) throws ServiceCallException {
		// The request body holds the blacklist info together with a list containing only its own
		// finding id, so each call blacklists exactly one finding.
		FindingBlacklistRequestBody backlistRequest = new FindingBlacklistRequestBody(findingBlacklistInfo,
				Collections.singletonList(findingBlacklistInfo.getFindingId()));

		// PUT with operation "add" against the latest commit of the given branch; the plain-text
		// response is discarded.
		HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.put(ISerializationFormat.toJson(), backlistRequest, IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject(buildNewFindingsBlacklistUri(findingBlacklistInfo), server,
								getUsedApiVersion(), projectId,
								ServiceClientUris.createCommitDescriptorOption(CommitDescriptor.latestOnBranch(branchName)),
								Pair.createPair("operation", "add"))));
		// This constant is returned whenever the PUT returns without throwing, regardless of what
		// the server sent back.
		return "success";
	}

	/** Builds the uri for the new findings black list service, based on the type of the finding. */
	private static String buildNewFindingsBlacklistUri(FindingBlacklistInfo findingBlacklistInfo) {
		String uri = "findings/";
		// Any type other than FALSE_POSITIVE, including null, falls through to
		// "findings/tolerated".
		if (findingBlacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE) {
			uri += "false-positive";
		} else {
			uri += "tolerated";
		}
		return uri;
	}

	@Override
	public List<ProjectMapping> calculateProjectMappings(PublicProjectId projectId, List<String> relativeProjectPaths,
			String branchName)
			throws ServiceCallException {
		// The relative project paths go to the server as the JSON POST body, and the branch is
		// sent as a query option.
		ProjectMapping[] projectMappings = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.post(ISerializationFormat.toJson(), relativeProjectPaths,
						IDeserializationFormat.fromJson(ProjectMapping[].class),
						ServiceClientUris.getProject("auto-prefix-mappings", server, getUsedApiVersion(), projectId,
								Pair.createPair("branch", branchName))));

		return ServiceClientUtils.arrayToList(projectMappings);
	}

	@Override
	public Set<String> getFileExtensionsForProject(PublicProjectId projectId) throws ServiceCallException {
		// File extensions come back as a JSON string array and are returned as a set, which drops
		// duplicates.
		String[] fileExtensionsForProject = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(String[].class),
						ServiceClientUris.getProject("file-extensions", server, getUsedApiVersion(), projectId)));
		return ServiceClientUtils.arrayToSet(fileExtensionsForProject);
	}

	@Override
	public Set<ELanguage> getLanguagesForProject(PublicProjectId projectId) throws ServiceCallException {
		// Languages are deserialized straight into ELanguage values and gathered into a set.
		ELanguage[] languagesForProject = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(ELanguage[].class),
						ServiceClientUris.getProject("languages", server, getUsedApiVersion(), projectId)));
		return ServiceClientUtils.arrayToSet(languagesForProject);
	}

	@Override
	public List<CommitDescriptor> getCommitsForRevision(PublicProjectId projectId, String revision)
			throws ServiceCallException {
		// The revision string is joined to "/commits" to form a single path segment; for example,
		// "abc" gives "abc/commits".
		CommitDescriptor[] commitsForRevision = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(CommitDescriptor[].class),
						ServiceClientUris.getProject("revision", server, getUsedApiVersion(), projectId, revision + "/commits")));
		return ServiceClientUtils.arrayToList(commitsForRevision);
	}

	@Override
	public PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException {
		// A global endpoint, so no project id is needed to read the limits.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(PreCommitServerLimits.class),
						ServiceClientUris.getGlobal("pre-commit/server-limits", server, getUsedApiVersion())));
	}

	@Override
	public String uploadPreCommitData(PublicProjectId projectId, CommitDescriptor baseCommit,
			PreCommitUploadData uploadData) throws ServiceCallException {
		// The base commit goes into the path in its service-call format, and file paths are
		// flagged to be matched without regard to case.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.post(ISerializationFormat.toJson(), uploadData, IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject("pre-commit", server, getUsedApiVersion(), projectId,
								baseCommit.toServiceCallFormat(), Pair.createPair("handleFilePathsCaseInsensitive", true))));
	}

	@Override
	public Optional<FindingDelta> getPreCommitResult(PublicProjectId projectId) throws ServiceCallException {
		// Reads from the same "pre-commit" project endpoint that uploadPreCommitData posts to; a
		// null body becomes an empty Optional.
		return Optional.ofNullable(HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(FindingDelta.class),
						ServiceClientUris.getProject("pre-commit", server, getUsedApiVersion(), projectId))));
	}

	@Override
	public List<String> getBaselines(PublicProjectId projectId) throws ServiceCallException {
		BaselineInfo[] baselineInfos = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(BaselineInfo[].class),
						ServiceClientUris.getProject("baselines", server, getUsedApiVersion(), projectId)));

		// Only the baseline names are kept, in the order the server listed them.
		return ServiceClientUtils.arrayToList(baselineInfos).stream().map(BaselineInfo::getName)
				.collect(Collectors.toList());
	}

	@Override
	public List<PrioritizableTest> getTestsImpactedByCommit(PublicProjectId projectId, CommitDescriptor commitDescriptor,
			String... partitions) throws ServiceCallException {
		// The baseline option is the commit's service-call format with "p1" appended, and the end
		// option is the plain format; ensure-processed is false.
		ListMap<String, String> options = ListMap.fromNonEmptyPairs(
				Pair.createPair("baseline", commitDescriptor.toServiceCallFormat() + "p1"),
				Pair.createPair("end", commitDescriptor.toServiceCallFormat()),
				Pair.createPair("ensure-processed", Boolean.toString(false)));
		// Each partition is added as its own "partitions" entry; for example, "unit" and
		// "integration" give two entries, and passing none adds no entry.
		for (String partition : partitions) {
			options.add("partitions", partition);
		}

		// The options map is passed into the URI builder as a whole, together with the project id.
		PrioritizableTest[] testsImpactedByCommit = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(PrioritizableTest[].class),
						ServiceClientUris.getProject("impacted-tests", server, projectId, options)));
		return ServiceClientUtils.arrayToList(testsImpactedByCommit);
	}

	@Override
	public LineCoverageInfo getTestCoverage(PublicProjectId projectId, String uniformPath,
			CommitDescriptor commitDescriptor) throws ServiceCallException {
		// The coverage request names the file path and the commit option, and the JSON body is
		// deserialized into a single coverage object.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(LineCoverageInfo.class),
						ServiceClientUris.getProject("test-coverage", server, projectId, uniformPath,
								ServiceClientUris.createCommitDescriptorOption(commitDescriptor))));
	}
}

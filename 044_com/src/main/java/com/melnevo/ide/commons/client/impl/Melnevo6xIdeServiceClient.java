/*
 * Implements the IDE service client against a server over HTTP, sending GET, PUT and POST requests
 * to global or project URIs built by ServiceClientUris and reading JSON or plain-text replies.
 * Instances come from create, which first fetches the server's version info and lets the
 * constructor reject servers whose API version range does not satisfy 6.0. The final server
 * details and HTTP client function are shared by every request method, and each method asks that
 * function for a client on each call. Most URIs carry getUsedApiVersion, but the findings,
 * impacted-tests and test-coverage requests are built without it.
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
 * An implementation of the {@link IIdeServiceClient} interface that is compatible with Melnevo 6.x servers.
 */
public class Melnevo6xIdeServiceClient implements IIdeServiceClient {

	/**
	 * Required API version: the constructor checks the server's range against it, and
	 * getUsedApiVersion returns it for most request URIs.
	 */
	private static final Version VERSION_6_0 = new Version(6, 0);
	/**
	 * Turns server details into an HTTP client; it is applied per request, so the findings call
	 * can pass altered details and get a client with a longer timeout.
	 */
	private final IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor;
	/** The {@link ServerDetails} of the Melnevo instance. */
	private final ServerDetails server;

	/**
	 * Creates a new {@link IIdeServiceClient} for the given {@link ServerDetails}. If it is not possible to create a 6.x
	 * client throws.
	 */
	public static IIdeServiceClient create(ServerDetails server, IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor)
			throws ServiceCallException {
		// The version info is fetched before the constructor runs, so an incompatible or too-old
		// server throws here and no client instance is created.
		return new Melnevo6xIdeServiceClient(server, httpClientConstructor, getServiceApiInfo(server, httpClientConstructor));
	}

	/**
	 * Creates a new {@link IIdeServiceClient} for the given {@link ServerDetails}. If it is not possible to create a 6.x
	 * client throws.
	 */
	@VisibleForTesting
	Melnevo6xIdeServiceClient(ServerDetails server, IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor,
			ServiceApiInfo serviceApiInfo) throws ServiceCallException {

		Version minSupportedApiVersion = serviceApiInfo.getMinApiVersion();
		Version maxSupportedApiVersion = serviceApiInfo.getMaxApiVersion();

		// Passes the server's max and min API versions to 6.0's isSatisfied; when the check fails,
		// the error message reports only the max version.
		if (!VERSION_6_0.isSatisfied(maxSupportedApiVersion, minSupportedApiVersion)) {
			throw new ServiceCallException(String.format("Server version %s is not compatible with the v6.x service client", maxSupportedApiVersion));
		}
		// Fields are set only after the compatibility check, so a constructed instance has always
		// passed it.
		this.httpClientConstructor = httpClientConstructor;
		this.server = server;
	}

	private static ServiceApiInfo getServiceApiInfo(ServerDetails server, IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor)
			throws ServiceCallException {
		// Queries the global "version" URI without an API version argument, unlike the later
		// calls, so it can be asked before any version is known.
		ServiceApiInfo serviceApiInfo = HttpRequest.withHttpClient(httpClientConstructor.apply(server),
				HttpRequest.get(IDeserializationFormat.fromJson(ServiceApiInfo.class), ServiceClientUris.getGlobal("version", server)));
		// A null reply is read as a server without the version service, and creation fails with
		// the message below.
		if (serviceApiInfo == null) {
			throw new ServiceCallException("Melnevo Server Version is lower than 5.8; 'version' service not supported.");
		}
		return serviceApiInfo;
	}

	/**
	 * Applies the constructor function to the stored server details on every call, so each request
	 * method gets its client here.
	 */
	private CloseableHttpClient getHttpClient() throws ServiceCallException {
		return httpClientConstructor.apply(server);
	}

	/**
	 * Version placed into most request URIs; being protected, a subclass can override it to change
	 * the version those URIs carry.
	 */
	protected Version getUsedApiVersion() {
		return VERSION_6_0;
	}

	@Override
	public boolean canConnect() throws ServiceCallException {
		// Connectivity is judged by fetching the project alias list; the method catches nothing,
		// so a ServiceCallException from that request propagates instead of yielding false.
		return getProjects() != null;
	}

	@Override
	public Set<String> getProjects() throws ServiceCallException {
		String[] projects = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(String[].class),
						ServiceClientUris.getGlobal("projects/aliases", server, getUsedApiVersion())));
		return ServiceClientUtils.arrayToSet(projects);
	}

	@Override
	public Set<String> getActiveBranches(String projectIdOrAlias) throws ServiceCallException {
		// A null branches reply becomes an empty set; otherwise the active branch names are copied
		// into an immutable set.
		BranchesInfo branchesInfo = getBranchesInfo(projectIdOrAlias);
		if (branchesInfo == null) {
			return Collections.emptySet();
		}
		return ImmutableSet.copyOf(branchesInfo.getActiveBranchNames());
	}

	@Override
	public String getDefaultBranch(String projectIdOrAlias) throws ServiceCallException {
		// Sends its own branches request, separate from the one in getActiveBranches, and returns
		// null rather than a default name when there is no reply.
		BranchesInfo branchesInfo = getBranchesInfo(projectIdOrAlias);
		if (branchesInfo == null) {
			return null;
		}
		return branchesInfo.getDefaultBranchName();
	}

	/**
	 * Shared by both branch getters; each call issues a new GET to the project's "branches" URI.
	 */
	private BranchesInfo getBranchesInfo(String projectIdOrAlias) throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(BranchesInfo.class),
						ServiceClientUris.getProject("branches", server, getUsedApiVersion(), projectIdOrAlias)));
	}

	@Override
	public String getSourceCode(String projectIdOrAlias, String uniformPath, CommitDescriptor commitDescriptor) throws ServiceCallException {
		// Downloads the file as plain text for the given commit and sends expectFileUnknown=true
		// along with the commit option.
		String sourceCode = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject("source-code-download", server, getUsedApiVersion(), projectIdOrAlias, uniformPath,
								ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("expectFileUnknown", Boolean.toString(true)))));
		return sourceCode;
	}

	@Override
	public FindingsWithCount getFindings(String projectIdOrAlias, String uniformPath, CommitDescriptor commitDescriptor, String baseline,
			boolean includeChangedCodeFindings)
			throws ServiceCallException {
		// Single-path lookup: recursive=false and all=true.
		return getFindings(projectIdOrAlias, uniformPath, commitDescriptor, baseline, includeChangedCodeFindings, false, true);
	}

	@Override
	public FindingsWithCount getFindingsRecursive(String projectIdOrAlias, String uniformPath, CommitDescriptor commitDescriptor, String baseline,
			boolean includeChangedCodeFindings)
			throws ServiceCallException {
		// Recursive lookup under the path: recursive=true and all=false.
		return getFindings(projectIdOrAlias, uniformPath, commitDescriptor, baseline, includeChangedCodeFindings, true, false);
	}

	private FindingsWithCount getFindings(String projectIdOrAlias, String uniformPath, CommitDescriptor commitDescriptor, String baseline,
			boolean includeChangedCodeFindings, boolean recursive, boolean fetchAll)
			throws ServiceCallException {
		// Builds server details with twice the configured timeout (for example, 30 seconds becomes
		// 60) for the findings URI. The HTTP client below is built from these same server details.
		ServerDetails serverWithIncreasedTimeout = server.withTimeOut(server.getTimeoutSeconds() * 2);
		// The HTTP client and the project URI both use the doubled-timeout details, and this URI
		// is built without getUsedApiVersion.
		return HttpRequest.withHttpClient(httpClientConstructor.apply(serverWithIncreasedTimeout),
				HttpRequest.get(IDeserializationFormat.fromJson(FindingsWithCount.class),
						ServiceClientUris.getProject("findings/list/with-count", serverWithIncreasedTimeout,
								projectIdOrAlias, ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("uniform-path", uniformPath), Pair.createPair("baseline", baseline),
								Pair.createPair("include-changed-code-findings", Boolean.toString(includeChangedCodeFindings)),
								Pair.createPair("recursive", Boolean.toString(recursive)),
								Pair.createPair("all", Boolean.toString(fetchAll)))));
	}

	@Override
	public String addFindingBlacklistInfo(String projectIdOrAlias, FindingBlacklistInfo findingBlacklistInfo, String branchName)
			throws ServiceCallException {
		// The request body holds the blacklist info plus a one-element list with that info's
		// finding id.
		FindingBlacklistRequestBody backlistRequest = new FindingBlacklistRequestBody(findingBlacklistInfo,
				Collections.singletonList(findingBlacklistInfo.getFindingId()));
		// The reply is discarded and the constant "success" is returned, so failure is reported
		// only through the exception. The commit option targets the latest commit on the given
		// branch.
		HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.put(ISerializationFormat.toJson(), backlistRequest, IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject(buildNewFindingsBlacklistUri(findingBlacklistInfo), server, getUsedApiVersion(),
								projectIdOrAlias, ServiceClientUris.createCommitDescriptorOption(CommitDescriptor.latestOnBranch(branchName)),
								Pair.createPair("operation", "add"))));
		return "success";
	}

	/**
	 * FALSE_POSITIVE maps to "findings/false-positive"; any other type, including null, maps to
	 * "findings/tolerated", because the comparison uses ==.
	 */
	private static String buildNewFindingsBlacklistUri(FindingBlacklistInfo findingBlacklistInfo) {
		String uri = "findings/";
		if (findingBlacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE) {
			uri += "false-positive";
		} else {
			uri += "tolerated";
		}
		return uri;
	}

	@Override
	public List<ProjectMapping> calculateProjectMappings(String projectIdOrAlias, List<String> paths, String branchName) throws ServiceCallException {
		// POSTs the path list as JSON, with the branch as an option, and turns the returned
		// mapping array into a list.
		ProjectMapping[] projectMappings = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.post(ISerializationFormat.toJson(), paths, IDeserializationFormat.fromJson(ProjectMapping[].class),
						ServiceClientUris.getProject("auto-prefix-mappings", server, getUsedApiVersion(), projectIdOrAlias,
								Pair.createPair("branch", branchName))));
		return ServiceClientUtils.arrayToList(projectMappings);
	}

	@Override
	public Set<String> getFileExtensionsForProject(String projectIdOrAlias) throws ServiceCallException {
		// The project's file extensions arrive as a JSON string array and are turned into a set.
		String[] fileExtensionsForProject = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(String[].class),
						ServiceClientUris.getProject("file-extensions", server, getUsedApiVersion(), projectIdOrAlias)));
		return ServiceClientUtils.arrayToSet(fileExtensionsForProject);
	}

	@Override
	public Set<ELanguage> getLanguagesForProject(String projectIdOrAlias) throws ServiceCallException {
		// Language names in the JSON reply are deserialized straight into ELanguage values and
		// collected into a set.
		ELanguage[] languagesForProject = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(ELanguage[].class),
						ServiceClientUris.getProject("languages", server, getUsedApiVersion(), projectIdOrAlias)));
		return ServiceClientUtils.arrayToSet(languagesForProject);
	}

	@Override
	public List<CommitDescriptor> getCommitsForRevision(String projectIdOrAlias, String revision) throws ServiceCallException {
		// The revision becomes a path segment with "/commits" appended, so revision "abc" requests
		// "revision/abc/commits".
		CommitDescriptor[] commitsForRevision = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(CommitDescriptor[].class),
						ServiceClientUris.getProject("revision", server, getUsedApiVersion(), projectIdOrAlias, revision + "/commits")));
		return ServiceClientUtils.arrayToList(commitsForRevision);
	}

	@Override
	public PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException {
		// Global request with no project: returns the server's pre-commit limits as deserialized,
		// and may be null if the reply is.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(PreCommitServerLimits.class),
						ServiceClientUris.getGlobal("pre-commit/server-limits", server, getUsedApiVersion())));
	}

	@Override
	public String uploadPreCommitData(String projectIdOrAlias, CommitDescriptor baseCommit, PreCommitUploadData data) throws ServiceCallException {
		// POSTs the upload data as JSON to the project's pre-commit URI, with the base commit in
		// service-call format as a path segment, and returns the reply as plain text.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.post(ISerializationFormat.toJson(), data, IDeserializationFormat.asPlainText(),
						ServiceClientUris.getProject("pre-commit", server, getUsedApiVersion(), projectIdOrAlias, baseCommit.toServiceCallFormat())));
	}

	@Override
	public Optional<FindingDelta> getPreCommitResult(String projectIdOrAlias) throws ServiceCallException {
		// Reads from the same pre-commit URI as the upload but with GET; a null reply becomes an
		// empty Optional instead of null.
		return Optional
				.ofNullable(HttpRequest.withHttpClient(getHttpClient(), HttpRequest.get(IDeserializationFormat.fromJson(FindingDelta.class),
						ServiceClientUris.getProject("pre-commit", server, getUsedApiVersion(), projectIdOrAlias))));
	}

	@Override
	public List<String> getBaselines(String projectIdOrAlias) throws ServiceCallException {
		// Fetches the project's baseline infos and keeps only their names, in reply order.
		BaselineInfo[] baselineInfos = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(BaselineInfo[].class),
						ServiceClientUris.getProject("baselines", server, getUsedApiVersion(), projectIdOrAlias)));
		return ServiceClientUtils.arrayToList(baselineInfos).stream().map(BaselineInfo::getName).collect(Collectors.toList());
	}

	@Override
	public List<PrioritizableTest> getTestsImpactedByCommit(String projectIdOrAlias, CommitDescriptor commit, String... partitions)
			throws ServiceCallException {
		// Both commit options come from toServiceCallFormat: if it yields "X", baseline is "Xp1"
		// and end is "X". The request also sets ensure-processed=false.
		ListMap<String, String> options = ListMap.fromNonEmptyPairs(
				Pair.createPair("baseline", commit.toServiceCallFormat() + "p1"),
				Pair.createPair("end", commit.toServiceCallFormat()),
				Pair.createPair("ensure-processed", Boolean.toString(false)));

		// Each partition is added as a repeated "partitions" option; with no partitions passed,
		// none is added.
		for (String partition : partitions) {
			options.add("partitions", partition);
		}

		// The impacted-tests URI is built from the option map and carries no API version.
		PrioritizableTest[] testsImpactedByCommit = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(PrioritizableTest[].class),
						ServiceClientUris.getProject("impacted-tests", server, projectIdOrAlias, options)));
		return ServiceClientUtils.arrayToList(testsImpactedByCommit);
	}

	@Override
	public LineCoverageInfo getTestCoverage(String projectIdOrAlias, String uniformPath, CommitDescriptor commit) throws ServiceCallException {
		// Coverage for one file at a commit; this project URI is also built without
		// getUsedApiVersion.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromJson(LineCoverageInfo.class),
						ServiceClientUris.getProject("test-coverage", server, projectIdOrAlias, uniformPath,
								ServiceClientUris.createCommitDescriptorOption(commit))));
	}

}

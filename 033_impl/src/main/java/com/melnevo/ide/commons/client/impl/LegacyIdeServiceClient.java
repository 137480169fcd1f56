/*
 * Implements the IDE client interface against a server's older service API, sending one HTTP
 * request per call through HttpRequest.withHttpClient and reading XML, JSON or plain-text replies.
 * Construction first asks the server for its API version over GET and refuses versions below 5.
 * The stored version later picks request shapes, such as clearing the blacklist type and choosing
 * GET or POST for project mappings. Requests share one ServerDetails and get their client from the
 * injected constructor function; findings requests use a copy with a doubled timeout. A few
 * interface methods answer with empty results without contacting the server.
 */
package com.melnevo.ide.commons.client.impl;

import static org.solmerio.engine.service.shared.client.ServiceClientUris.createCommitDescriptorOption;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.ide.commons.client.IServiceCallFunction;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.EServiceApiVersion;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris.Legacy;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.Pair;

/** IDE service client that talks to the legacy service API of a Melnevo server. */
public class LegacyIdeServiceClient implements IIdeServiceClient {

	/**
	 * Upper bound on the comma-joined path string sent as a GET query parameter; longer lists are
	 * cut at the last comma at or before this index.
	 */
	private static final int MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH = 6_000;

	/**
	 * Turns server details into an HTTP client; it is applied for each request, sometimes to a
	 * modified copy of the details.
	 */
	private final IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor;

	/**
	 * Connection details used to build every URL and client; findings requests derive a copy from
	 * it rather than changing it.
	 */
	private final ServerDetails server;

	/** @see ServiceApiInfo#getApiVersion() */
	private final int apiVersion;

	/** Creates a new client with the given server details. */
	public static IIdeServiceClient create(ServerDetails server,
			IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		// Creating a client already performs a network request to learn the API version, so
		// failures surface here as ServiceCallException.
		return new LegacyIdeServiceClient(server, httpClientConstructor);
	}

	private LegacyIdeServiceClient(ServerDetails server,
			IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		// The version is looked up before delegating, which lets the package-private constructor
		// receive a fixed version in tests without any network call.
		this(server, httpClientConstructor, determineApiVersion(server, httpClientConstructor));
	}

	@VisibleForTesting
    /* package */ LegacyIdeServiceClient(ServerDetails server,
									 IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor, int apiVersion) throws ServiceCallException {
		// Versions 0 through 4 are rejected, so later version checks only need to tell 5 and 6
		// apart from 7 and above.
		if (apiVersion < 5) {
			throw new ServiceCallException(String.format("API Version %d is not compatible with legacy service client.",
					apiVersion));
		}
		this.server = server;
		this.httpClientConstructor = httpClientConstructor;
		this.apiVersion = apiVersion;
	}

	private static int determineApiVersion(ServerDetails server,
			IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		// Takes the constructor function as a parameter because it runs before the instance fields
		// are assigned.
		ServiceApiInfo serviceApiInfo = HttpRequest.withHttpClient(httpClientConstructor.apply(server),
				HttpRequest.get(IDeserializationFormat.fromXml(ServiceApiInfo.class),
						Legacy.getGlobal("service-api-info", server)));
		// A null reply counts as a failed connection, in addition to any exception the request
		// itself throws.
		if (serviceApiInfo == null) {
			throw new ServiceCallException("Could not connect to Melnevo server!");
		}

		return serviceApiInfo.getApiVersion();
	}

	/**
	 * Most request methods get their client here; version lookup and findings build theirs from
	 * other ServerDetails.
	 */
	private CloseableHttpClient getHttpClient() throws ServiceCallException {
		return httpClientConstructor.apply(server);
	}

	/**
	 * Checks whether we can connect to the Melnevo server.
	 */
	@Override
	public boolean canConnect() throws ServiceCallException {
		// Request failures propagate as exceptions rather than turning into false; only the null
		// check on the project set decides the result.
		return getProjects() != null;
	}

	/**
	 * Uses a GET request to get all the projects.
	 */
	@Override
	public Set<PublicProjectId> getProjects() throws ServiceCallException {
		// The reply may be null; turning it into a set is left to ServiceClientUtils.arrayToSet
		// and PublicProjectId.of.
		String[] projects = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromXml(String[].class), Legacy.getGlobal("projects", server)));
		return PublicProjectId.of(ServiceClientUtils.arrayToSet(projects));
	}

	@Override
	public Set<String> getActiveBranches(PublicProjectId projectId) throws ServiceCallException {
		// Shares the branches request with getDefaultBranch, so calling both issues two GETs.
		BranchesInfo branchesInfo = getBranchesInfo(projectId);
		// A null reply yields an empty set, and the immutable copy keeps callers from changing the
		// list held by BranchesInfo.
		if (branchesInfo == null) {
			return Collections.emptySet();
		}
		return ImmutableSet.copyOf(branchesInfo.getActiveBranchNames());
	}

	@Override
	public String getDefaultBranch(PublicProjectId projectId) throws ServiceCallException {
		BranchesInfo branchesInfo = getBranchesInfo(projectId);
		// A null reply gives a null default branch instead of an exception.
		if (branchesInfo == null) {
			return null;
		}
		return branchesInfo.getDefaultBranchName();
	}

	private BranchesInfo getBranchesInfo(PublicProjectId projectId) throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromXml(BranchesInfo.class),
						Legacy.getProject("branches", server, projectId)));
	}

	@Override
	public String getSourceCode(PublicProjectId projectId, String uniformPath, CommitDescriptor commitDescriptor) throws ServiceCallException {
		// The expectFileUnknown flag is always sent as true, and the body is returned as raw text.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.asUnspecifiedPlainText(),
						Legacy.getProject("source-code-download", server, projectId, uniformPath,
								createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("expectFileUnknown", Boolean.toString(true)))));
	}

	@Override
	public FindingsWithCount getFindings(PublicProjectId projectId, String uniformPath, CommitDescriptor commitDescriptor,
										 String baseline, boolean includeChangedCodeFindings) throws ServiceCallException {
		// Single-file lookup: recursive is false and all is true.
		return getFindings(uniformPath, projectId, baseline, commitDescriptor, includeChangedCodeFindings,
				false, true);
	}

	@Override
	public FindingsWithCount getFindingsRecursive(PublicProjectId projectId, String uniformPath,
												  CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException {
		// Directory lookup: recursive is true and all is false.
		return getFindings(uniformPath, projectId, baseline, commitDescriptor, includeChangedCodeFindings,
				true, false);
	}

	/**
	 * Parameter order differs from the public overloads, with uniformPath first; callers pass the
	 * last two flags positionally.
	 */
	private FindingsWithCount getFindings(String uniformPath, PublicProjectId projectId, String baseline,
										  CommitDescriptor commitDescriptor, boolean includeChangedCodeFindings, boolean recursive, boolean fetchAll)
			throws ServiceCallException {
		// Fetching findings uses twice the configured timeout.
		ServerDetails serverWithIncreasedTimeout = server.withTimeOut(server.getTimeoutSeconds() * 2);

		// The raw List type forces the unchecked suppression. The doubled-timeout details build
		// both the client and the URL; for example, a 30-second server timeout becomes 60 seconds
		// here.
		@SuppressWarnings("unchecked")
		List<TrackedFinding> findings = HttpRequest.withHttpClient(httpClientConstructor.apply(serverWithIncreasedTimeout),
				HttpRequest.get(IDeserializationFormat.fromXml(List.class),
						Legacy.getProject("findings", serverWithIncreasedTimeout, projectId, uniformPath,
								createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("baseline", baseline),
								Pair.createPair("include-changed-code-findings", Boolean.toString(includeChangedCodeFindings)),
								Pair.createPair("recursive", Boolean.toString(recursive)),
								Pair.createPair("all", Boolean.toString(fetchAll)))));
		// The total count is the list size and the other two counts are 0; a null reply returns
		// null rather than an empty result.
		if (findings != null) {
			return new FindingsWithCount(findings, findings.size(), 0, 0);
		}
		return null;
	}

	@Override
	public String addFindingBlacklistInfo(PublicProjectId projectId, FindingBlacklistInfo findingBlacklistInfo,
										  String branchName)
			throws ServiceCallException {

		// Servers below version 7 receive the info with its type cleared by
		// cloneWithNewType(null); reassigning means both the PUT body and the finding id in the
		// URL come from the clone.
		if (apiVersion < EServiceApiVersion.VERSION_7.getVersionNumber()) {
			findingBlacklistInfo = findingBlacklistInfo.cloneWithNewType(null);
		}

		// The blacklist entry always targets the latest commit on the given branch.
		return HttpRequest.withHttpClient(getHttpClient(), HttpRequest.put(ISerializationFormat.toXml(),
				findingBlacklistInfo,
				IDeserializationFormat.asPlainText(),
				Legacy.getProject("finding-blacklist", server, projectId, findingBlacklistInfo.getFindingId(),
						createCommitDescriptorOption(CommitDescriptor.latestOnBranch(branchName)))));
	}

	@Override
	public List<ProjectMapping> calculateProjectMappings(PublicProjectId projectId, List<String> paths, String branchName) throws ServiceCallException {
		// Version 7 and above send paths in a POST body, while older servers get them in a GET
		// query that may be shortened.
		if (apiVersion < EServiceApiVersion.VERSION_7.getVersionNumber()) {
			return calculateProjectMappingsViaGet(projectId, paths, branchName);
		} else {
			return calculateProjectMappingsViaPost(projectId, paths, branchName);
		}
	}

	private List<ProjectMapping> calculateProjectMappingsViaGet(PublicProjectId projectId, List<String> paths, String branchName) throws ServiceCallException {
		String pathSeparator = ",";

		String joinedPaths = String.join(pathSeparator, paths);
		// Example: a 6,500-character joined string whose last comma at or before index 6,000 sits
		// at 5,980 keeps only the first 5,980 characters, so later paths get no mapping. If no
		// comma occurs by then, lastIndexOf returns -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		if (joinedPaths.length() > MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH) {
			// Cut off at the last separator before the length limit
			int lastCommaBeforeCutoff = joinedPaths.lastIndexOf(pathSeparator, MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH);
			joinedPaths = joinedPaths.substring(0, lastCommaBeforeCutoff);
		}

		return ServiceClientUtils.arrayToList(HttpRequest.withHttpClient(getHttpClient(), HttpRequest.get(
				IDeserializationFormat.fromXml(ProjectMapping[].class), Legacy.getGlobal("project-mapping", server,
						Pair.createPair("project", projectId),
						Pair.createPair("branch", branchName),
						Pair.createPair("file", joinedPaths)))));
	}

	private List<ProjectMapping> calculateProjectMappingsViaPost(PublicProjectId projectId, List<String> paths, String branchName) throws ServiceCallException {
		// The comma-joined paths are serialized as JSON in the body, so the GET length cutoff does
		// not apply.
		return ServiceClientUtils.arrayToList(HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.post(ISerializationFormat.toJson(), String.join(",", paths),
						IDeserializationFormat.fromXml(ProjectMapping[].class),
						Legacy.getGlobal("project-mapping", server,
								Pair.createPair("project", projectId),
								Pair.createPair("branch", branchName)))));
	}

	@Override
	public Set<String> getFileExtensionsForProject(PublicProjectId projectId) {
		// Returns an empty set without any request.
		return Collections.emptySet();
	}

	@Override
	public Set<ELanguage> getLanguagesForProject(PublicProjectId projectId) throws ServiceCallException {
		ELanguage[] languages = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromXml(ELanguage[].class),
						Legacy.getGlobal("project-languages", server, Pair.createPair("project", projectId))));
		// A null reply maps to an empty set; otherwise a new mutable HashSet is built from the
		// array.
		if (languages == null) {
			return Collections.emptySet();
		}
		return Sets.newHashSet(languages);
	}

	@Override
	public List<CommitDescriptor> getCommitsForRevision(PublicProjectId projectId, String revision) throws ServiceCallException {
		// A single revision can map to several commit descriptors, hence a list.
		return ServiceClientUtils.arrayToList(HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromXml(CommitDescriptor[].class),
						Legacy.getProject("repository-timestamp-by-revision", server, projectId, revision))));
	}

	@Override
	public PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException {
		PreCommitServerLimits preCommitServerLimits = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromXml(PreCommitServerLimits.class),
						Legacy.getGlobal("pre-commit-server-limits", server)));
		// A missing reply is read as NO_LIMITS, so callers see no restriction.
		if (preCommitServerLimits == null) {
			return PreCommitServerLimits.NO_LIMITS;
		}
		return preCommitServerLimits;
	}
	@Override
	public String uploadPreCommitData(PublicProjectId projectId, CommitDescriptor baseCommit,
									  PreCommitUploadData data) throws ServiceCallException {
		// Uploads the data as JSON to a path built from the base commit's service-call format and
		// returns the server's plain-text reply.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.put(ISerializationFormat.toJson(), data,
						IDeserializationFormat.asPlainText(),
						Legacy.getProject("pre-commit", server, projectId, baseCommit.toServiceCallFormat())));
	}

	@Override
	public Optional<FindingDelta> getPreCommitResult(PublicProjectId projectId) throws ServiceCallException {
		// Always reads the result stored under HEAD; a null reply becomes an empty Optional.
		return Optional.ofNullable(HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromXml(FindingDelta.class),
						Legacy.getProject("pre-commit", server, projectId, "HEAD"))));
	}

	@Override
	public List<String> getBaselines(PublicProjectId projectId) throws ServiceCallException {
		String[] baselines = HttpRequest.withHttpClient(getHttpClient(), HttpRequest.get(
				IDeserializationFormat.fromXml(String[].class), Legacy.getProject("baselines", server, projectId)));
		return ServiceClientUtils.arrayToList(baselines);
	}

	@Override
	public List<PrioritizableTest> getTestsImpactedByCommit(PublicProjectId projectId, CommitDescriptor commit,
															String... partitions) {
		// Returns an empty list without any request; the partitions are ignored.
		return Collections.emptyList();
	}

	@Override
	public LineCoverageInfo getTestCoverage(PublicProjectId projectId, String uniformPath, CommitDescriptor commit)
			throws ServiceCallException {
		// Line coverage for one file at the given commit; a null reply is passed on unchanged.
		return HttpRequest.withHttpClient(getHttpClient(), HttpRequest.get(
				IDeserializationFormat.fromXml(LineCoverageInfo.class),
				Legacy.getProject("test-coverage", server, projectId, uniformPath,
						createCommitDescriptorOption(commit))));
	}
}

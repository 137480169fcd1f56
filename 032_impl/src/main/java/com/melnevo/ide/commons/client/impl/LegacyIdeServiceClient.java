/*
 * Talks to a Melnevo server through its legacy service API, turning each interface call into one
 * HTTP request. Construction through create first fetches the server's API info and rejects
 * versions below 5, so every instance holds a version of at least 5 that stays fixed for its
 * lifetime. Each query builds a client from the stored constructor function and server details,
 * sends a GET, PUT or POST to a legacy global or project URI, and reads the reply as XML or plain
 * text. The stored version chooses the request shape for blacklist entries and project mappings,
 * with version 7 as the dividing line. A few interface features return empty collections without
 * contacting the server.
 */
package com.melnevo.ide.commons.client.impl;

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
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.shared.client.EServiceApiVersion;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.Pair;

/**
 * An implementation of the {@link IIdeServiceClient} that uses the legacy API (version 5 or later).
 *
 * To construct use {@link #create(ServerDetails, IServiceCallFunction)}.
 */
public class LegacyIdeServiceClient implements IIdeServiceClient {

	/**
	 * Maximum length in characters of the comma-joined path list sent as a query parameter when
	 * mappings are fetched by GET; longer lists are cut at a comma in
	 * calculateProjectMappingsViaGet.
	 */
	private static final int MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH = 6000;

	/**
	 * The {@link ServerDetails} used to send requests to a Melnevo service.
	 */
	private final ServerDetails server;

	/**
	 * A method for constructing {@link CloseableHttpClient} objects.
	 */
	private final IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor;

	/**
	 * Server API version read at construction and guaranteed to be at least 5 by the constructor
	 * check; it is compared against version 7 to choose request formats.
	 */
	private final int apiVersion;

	/**
	 * A static method to create a {@link LegacyIdeServiceClient} instance implementing the {@link IIdeServiceClient}
	 * interface.
	 */
	public static IIdeServiceClient create(ServerDetails server,
			IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor) throws ServiceCallException {
		// Performs a network round trip before returning, because the private constructor looks up
		// the API version; a server below version 5 or a null API info response makes this throw.
		return new LegacyIdeServiceClient(server, httpClientConstructor);
	}

	/** Constructor. Makes a server request to retrieve the API version */
	private LegacyIdeServiceClient(ServerDetails server,
								   IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor)
			throws ServiceCallException {
		// The version lookup runs before delegation and uses the same constructor function the
		// instance will keep, so the check in the next constructor sees the live server version.
		this(server, httpClientConstructor, determineApiVersion(server, httpClientConstructor));
	}

	/** Package-private constructor to inject config and apiVersion for tests. */
	@VisibleForTesting
	LegacyIdeServiceClient(ServerDetails server,
						   IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor,
						   int apiVersion) throws ServiceCallException {
		// Rejects old servers before any field is set, so no instance exists for them; for example
		// a version of 4 throws, while 5 passes.
		if (apiVersion < 5) {
			throw new ServiceCallException(
					String.format("API Version %d is not compatible with legacy service client.", apiVersion));
		}
		this.server = server;
		this.httpClientConstructor = httpClientConstructor;
		this.apiVersion = apiVersion;
	}

	/** Queries the {@link ServiceApiInfo} to look up the actual API version */
	private static int determineApiVersion(ServerDetails server,
										   IServiceCallFunction<ServerDetails, CloseableHttpClient> httpClientConstructor)
			throws ServiceCallException {
		// Builds its own HTTP client from the function argument because no instance exists yet;
		// service-api-info is a global endpoint, not a per-project one.
		ServiceApiInfo serviceApiInfo = HttpRequest.withHttpClient(httpClientConstructor.apply(server),
				HttpRequest.get(IDeserializationFormat.fromXml(ServiceApiInfo.class),
						ServiceClientUris.Legacy.getGlobal("service-api-info", server))
		);
		// A null response becomes an exception instead of a default version, so construction fails
		// rather than assuming compatibility.
		if (serviceApiInfo == null) {
			throw new ServiceCallException("Could not connect to Melnevo server!");
		}
		return serviceApiInfo.getApiVersion();
	}

	/**
	 * Creates a client on each call from the stored server details, so requests use the configured
	 * timeout; only the findings helper builds its client from a different copy.
	 */
	private CloseableHttpClient getHttpClient() throws ServiceCallException {
		return httpClientConstructor.apply(server);
	}

	@Override
	public boolean canConnect() throws ServiceCallException {
		// Connectivity is judged by whether the project request yields a non-null set; a
		// ServiceCallException thrown by that request is not caught, so it reaches the caller
		// instead of becoming false.
		return getProjects() != null;
	}

	@Override
	public Set<String> getProjects() throws ServiceCallException {
		return ServiceClientUtils.arrayToSet(HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromXml(String[].class),
						ServiceClientUris.Legacy.getGlobal("projects", server))));
	}

	@Override
	public Set<String> getActiveBranches(String projectIdOrAlias) throws ServiceCallException {
		BranchesInfo branchesInfo = getBranchesInfo(projectIdOrAlias);
		// Both branch methods share the same request; a null BranchesInfo yields an empty set here
		// and null from getDefaultBranch.
		if (branchesInfo == null) {
			return Collections.emptySet();
		}
		// Copies the names into an immutable set, so callers cannot modify the result and
		// duplicate names collapse.
		return ImmutableSet.copyOf(branchesInfo.getActiveBranchNames());
	}

	@Override
	public String getDefaultBranch(String projectIdOrAlias) throws ServiceCallException {
		BranchesInfo branchesInfo = getBranchesInfo(projectIdOrAlias);
		if (branchesInfo == null) {
			return null;
		}
		return branchesInfo.getDefaultBranchName();
	}

	/**
	 * Fetched fresh on every call; getActiveBranches and getDefaultBranch each send their own
	 * request, and nothing is cached between them.
	 */
	private BranchesInfo getBranchesInfo(String projectIdOrAlias) throws ServiceCallException {
		return HttpRequest
				.withHttpClient(getHttpClient(),
						HttpRequest.get(IDeserializationFormat.fromXml(BranchesInfo.class),
								ServiceClientUris.Legacy.getProject("branches", server,
										projectIdOrAlias)));
	}

	@Override
	public String getSourceCode(String projectIdOrAlias, String uniformPath, CommitDescriptor commitDescriptor) throws ServiceCallException {
		// Downloads the file as plain text at the given commit; the expectFileUnknown flag is
		// always sent as true.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.asUnspecifiedPlainText(),
						ServiceClientUris.Legacy.getProject("source-code-download", server, projectIdOrAlias,
								uniformPath, ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("expectFileUnknown", Boolean.toString(true)))));
	}

	@Override
	public FindingsWithCount getFindings(String projectIdOrAlias, String uniformPath, CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings) throws ServiceCallException {
		// Non-recursive lookups send recursive=false and all=true; note that the private helper
		// takes the path before the project, unlike the public signature.
		return getFindings(uniformPath, projectIdOrAlias, baseline, commitDescriptor, includeChangedCodeFindings, false,
				true);
	}

	@Override
	public FindingsWithCount getFindingsRecursive(String projectIdOrAlias, String uniformPath, CommitDescriptor commitDescriptor,
										 String baseline, boolean includeChangedCodeFindings) throws ServiceCallException {
		// Recursive lookups send recursive=true and all=false, the opposite pairing to
		// getFindings.
		return getFindings(uniformPath, projectIdOrAlias, baseline, commitDescriptor, includeChangedCodeFindings, true, false);
	}

	/**
	 * Sends one GET to the project findings endpoint, with baseline, changed-code, recursive and
	 * all values as query pairs, and wraps the list in FindingsWithCount, or returns null if no
	 * list came back.
	 */
	private FindingsWithCount getFindings(String uniformPath, String projectIdOrAlias, String baseline,
										  CommitDescriptor commitDescriptor, boolean includeChangedCodeFindings,
										  boolean recursive, boolean fetchAll) throws ServiceCallException {
		// Findings queries get twice the configured timeout, for example 30 seconds becomes 60.
		// The doubled copy is the one passed to the HTTP client and the URI builder.
		ServerDetails serverWithIncreasedTimeout = server.withTimeOut(server.getTimeoutSeconds() * 2);
		List<TrackedFinding> findings = HttpRequest.withHttpClient(httpClientConstructor.apply(serverWithIncreasedTimeout),
				HttpRequest.get(IDeserializationFormat.fromXml(List.class),
						ServiceClientUris.Legacy.getProject("findings", serverWithIncreasedTimeout, projectIdOrAlias,
								uniformPath, ServiceClientUris.createCommitDescriptorOption(commitDescriptor),
								Pair.createPair("baseline", baseline),
								Pair.createPair("include-changed-code-findings",
										Boolean.toString(includeChangedCodeFindings)),
								Pair.createPair("recursive", Boolean.toString(recursive)),
								Pair.createPair("all", Boolean.toString(fetchAll)))));
		if (findings != null) {
			// The list size becomes the count and the two remaining counts are fixed at zero; for
			// example 12 findings give counts 12, 0 and 0.
			return new FindingsWithCount(findings, findings.size(), 0, 0);
		}
		return null;
	}

	@Override
	public String addFindingBlacklistInfo(String projectIdOrAlias, FindingBlacklistInfo findingBlacklistInfo,
										  String branchName) throws ServiceCallException {
		// Servers older than version 7 receive the clone made by cloneWithNewType(null) instead of
		// the original, and that reassigned object is also the one whose finding id goes into the
		// URI.
		if (apiVersion < EServiceApiVersion.VERSION_7.getVersionNumber()) {
			findingBlacklistInfo = findingBlacklistInfo.cloneWithNewType(null);
		}

		// The entry is PUT as XML against the latest commit on the given branch, and the server's
		// plain-text reply is returned unchanged.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.put(ISerializationFormat.toXml(), findingBlacklistInfo, IDeserializationFormat.asPlainText(),
						ServiceClientUris.Legacy.getProject("finding-blacklist", server, projectIdOrAlias,
								findingBlacklistInfo.getFindingId(),
								ServiceClientUris.createCommitDescriptorOption(CommitDescriptor.latestOnBranch(branchName)))));
	}

	@Override
	public List<ProjectMapping> calculateProjectMappings(String projectIdOrAlias, List<String> paths,
														 String branchName) throws ServiceCallException {
		// Versions below 7 place the paths in the query string of a GET, which may truncate them;
		// version 7 and later POST the full list as a body.
		if (apiVersion < EServiceApiVersion.VERSION_7.getVersionNumber()) {
			return calculateProjectMappingsViaGet(projectIdOrAlias, paths, branchName);
		} else {
			return calculateProjectMappingsViaPost(projectIdOrAlias, paths, branchName);
		}
	}

	private List<ProjectMapping> calculateProjectMappingsViaGet(String projectIdOrAlias, List<String> paths,
																String branchName) throws ServiceCallException {
		String pathSeparator = ",";
		String joinedPaths = String.join(pathSeparator, paths);

		// Only lists longer than the cutoff are shortened, so paths beyond the limit get no
		// mapping in the result.
		if (joinedPaths.length() > MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH) {
			// Cut off the path list in a safe place (the latest comma separator before the cutoff)
			int lastCommaBeforeCutoff = joinedPaths.lastIndexOf(pathSeparator, MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH);
			// Cuts at the last comma at or before index 6000, so no path is split; with a
			// 6100-character list whose last such comma is at 5980, characters 0 to 5979 are kept
			// and the path spanning the cutoff is dropped along with all later ones.
			joinedPaths = joinedPaths.substring(0, lastCommaBeforeCutoff);
		}

		ProjectMapping[] response = HttpRequest.withHttpClient(getHttpClient(), HttpRequest
				.get(IDeserializationFormat.fromXml(ProjectMapping[].class),
						ServiceClientUris.Legacy
								.getGlobal("project-mapping", server, Pair.createPair("project",
										projectIdOrAlias),
										Pair.createPair("branch", branchName),
										Pair.createPair("file", joinedPaths))));

		return ServiceClientUtils.arrayToList(response);
	}

	private List<ProjectMapping> calculateProjectMappingsViaPost(String projectIdOrAlias, List<String> paths,
																 String branchName) throws ServiceCallException {
		// Sends the same comma-joined paths as a JSON-serialized body, with no length limit
		// applied here, while the reply is still parsed as XML.
		ProjectMapping[] response = HttpRequest.withHttpClient(getHttpClient(), HttpRequest
				.post(ISerializationFormat.toJson(), String.join(",", paths),
						IDeserializationFormat.fromXml(ProjectMapping[].class),
						ServiceClientUris.Legacy
								.getGlobal("project-mapping", server,
										Pair.createPair("project", projectIdOrAlias),
										Pair.createPair("branch", branchName))));
		return ServiceClientUtils.arrayToList(response);
	}

	/**
	 * Returns the immutable empty set without a request, so callers cannot tell this apart from a
	 * project that has no extensions.
	 */
	@Override
	public Set<String> getFileExtensionsForProject(String projectIdOrAlias) {
		// not supported by the legacy API
		return Collections.emptySet();
	}

	@Override
	public Set<ELanguage> getLanguagesForProject(String projectIdOrAlias) throws ServiceCallException {
		ELanguage[] languages = HttpRequest
				.withHttpClient(getHttpClient(),
						HttpRequest.get(IDeserializationFormat.fromXml(ELanguage[].class),
								ServiceClientUris.Legacy.getGlobal("project-languages", server,
										Pair.createPair("project", projectIdOrAlias))));
		// A null response becomes an empty set; otherwise the array is copied into a mutable
		// HashSet, which collapses duplicate languages.
		if (languages == null) {
			return Collections.emptySet();
		}
		return Sets.newHashSet(languages);
	}

	@Override
	public List<CommitDescriptor> getCommitsForRevision(String projectIdOrAlias, String revision) throws ServiceCallException {
		// The revision is encoded as a path segment before it goes into the URI, because it forms
		// part of the path rather than a query pair.
		CommitDescriptor[] commitDescriptors = HttpRequest.withHttpClient(getHttpClient(), HttpRequest.get(
				IDeserializationFormat.fromXml(CommitDescriptor[].class),
				ServiceClientUris.Legacy.getProject("repository-timestamp-by-revision", server,
						projectIdOrAlias, ServiceUtils.encodePathSegment(revision))));
		return ServiceClientUtils.arrayToList(commitDescriptors);
	}

	@Override
	public PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException {
		PreCommitServerLimits preCommitServerLimits = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(
						IDeserializationFormat.fromXml(PreCommitServerLimits.class),
						ServiceClientUris.Legacy.getGlobal("pre-commit-server-limits", server)));
		// A null response falls back to NO_LIMITS rather than null, so callers always receive a
		// limits object.
		if (preCommitServerLimits == null) {
			return PreCommitServerLimits.NO_LIMITS;
		}
		return preCommitServerLimits;
	}

	@Override
	public String uploadPreCommitData(String projectIdOrAlias, CommitDescriptor baseCommit, PreCommitUploadData data)
			throws ServiceCallException {
		// Uploads the data as JSON, with the base commit in service call format as a path segment,
		// and returns the plain-text reply as it is.
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.put(ISerializationFormat.toJson(), data, IDeserializationFormat.asPlainText(),
						ServiceClientUris.Legacy.getProject("pre-commit", server, projectIdOrAlias,
								baseCommit.toServiceCallFormat())));
	}

	@Override
	public Optional<FindingDelta> getPreCommitResult(String projectIdOrAlias) throws ServiceCallException {
		// Reads from the same pre-commit endpoint that the upload uses, but with the fixed segment
		// HEAD in place of a commit; a null response becomes an empty Optional.
		return Optional.ofNullable(HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromXml(FindingDelta.class),
						ServiceClientUris.Legacy.getProject("pre-commit", server, projectIdOrAlias, "HEAD"))));
	}

	@Override
	public List<String> getBaselines(String projectIdOrAlias) throws ServiceCallException {
		// Fetches the project's baseline names as an XML string array and converts it with the
		// same utility used for mappings and commits.
		String[] baselines = HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromXml(String[].class),
						ServiceClientUris.Legacy.getProject("baselines", server, projectIdOrAlias)));
		return ServiceClientUtils.arrayToList(baselines);
	}

	/**
	 * Makes no request and ignores the commit and partitions, returning the shared immutable empty
	 * list.
	 */
	@Override
	public List<PrioritizableTest> getTestsImpactedByCommit(String projectIdOrAlias, CommitDescriptor commit,
			String... partitions) {
		// not supported by the legacy API
		return Collections.emptyList();
	}

	/**
	 * Fetches line coverage for one file at the given commit as XML and returns the result with no
	 * null fallback, unlike the limits and languages lookups.
	 */
	@Override
	public LineCoverageInfo getTestCoverage(String projectIdOrAlias, String uniformPath, CommitDescriptor commit)
			throws ServiceCallException {
		return HttpRequest.withHttpClient(getHttpClient(),
				HttpRequest.get(IDeserializationFormat.fromXml(LineCoverageInfo.class),
						ServiceClientUris.Legacy.getProject("test-coverage", server, projectIdOrAlias,
								uniformPath, ServiceClientUris.createCommitDescriptorOption(commit))));
	}
}

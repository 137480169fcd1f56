/*
 * Asks a remote analysis service, over HTTP, for the project data an IDE needs: projects,
 * findings, branches, source code, project mappings, languages, file extensions, baselines and
 * pre-commit results. Each method builds a request URI, mostly through the Legacy URI helpers,
 * with optional query options. It gets a client from getHttpClient and runs a GET, PUT or POST
 * through ServiceClientCallable.withHttpClient, using matching XML, JSON or plain-text formats.
 * The class has no fields, so calls share no state. Methods that depend on the server version call
 * getServiceAPIInfo first, which costs one extra request, and then change the request or skip it.
 */
package com.melnevo.ide.commons.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.EServiceApiVersion;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ISerializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientCallable;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.engine.service.shared.client.ServiceClientUris.Legacy;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.service.shared.data.ServiceApiInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Default implementation of the {@link IIdeServiceClient} interface.
 */
public class IdeServiceClient implements IIdeServiceClient {

	/**
	 * Factor by which the timeout is increased when getting findings, as getting
	 * findings is more complex than other requests.
	 */
	private static final int GET_FINDINGS_TIMEOUT_FACTOR = 2;

	/**
	 * Maximum length of the joined paths sent in the project mapping GET request to
	 * older servers.
	 */
	private static final int MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH = 6000;

	/**
	 * Checks if we can connect to the service at the given server details.
	 *
	 * @throws ServiceCallException thrown when a connection to the server cannot be
	 *                              established
	 */
	public static boolean canConnect(ServerDetails serverDetails) throws ServiceCallException {
		// A null project list gives false, but a server that cannot be reached raises
		// ServiceCallException instead of returning false.
		return new IdeServiceClient().getProjectList(serverDetails) != null;
	}

	/**
	 * Gets an HttpClient for given serverdetails
	 */
	@VisibleForTesting
	protected CloseableHttpClient getHttpClient(ServerDetails serverDetails) throws ServiceCallException {
		// Every request method goes through this hook, so a subclass can override it to inject a
		// test client.
		return ServiceClientUtils.getHttpClient(serverDetails);
	}

	@Override
	public String[] getProjectList(ServerDetails serverDetails) throws ServiceCallException {
		// Reads the global "projects" endpoint and parses the XML answer into a string array.
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails), ServiceClientCallable
				.get(IDeserializationFormat.fromXml(String[].class), Legacy.getGlobal("projects", serverDetails)));
	}

	@Override
	public ServiceApiInfo getServiceAPIInfo(ServerDetails serverDetails) throws ServiceCallException {
		// The version number in this answer drives the API-version branches in the methods below.
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.get(IDeserializationFormat.fromXml(ServiceApiInfo.class),
						Legacy.getGlobal("service-api-info", serverDetails)));
	}

	@Override
	public List<TrackedFinding> getFindings(String uniformPath, String projectIdOrAlias, String baseline,
			CommitDescriptor commitDescriptor, boolean includeChangedCodeFindings, ServerDetails serverDetails)
			throws ServiceCallException {

		// Non-recursive findings request for the given path. The commit and baseline options are
		// added only when those arguments are non-null.
		ListMap<String, String> options = ListMap.of("recursive", Boolean.FALSE.toString());
		if (commitDescriptor != null) {
			options.add("t", commitDescriptor.toServiceCallFormat());
		}
		if (baseline != null) {
			options.add("baseline", baseline);
			// The changed-code flag is only sent together with a baseline. With a null baseline it
			// is dropped.
			options.add("include-changed-code-findings", Boolean.toString(includeChangedCodeFindings));
		}

		// Findings requests get twice the configured timeout, for example 30 seconds becomes 60.
		// The parameter is reassigned, so the HTTP client and URI below use the longer timeout.
		serverDetails = serverDetails.withTimeOut(serverDetails.getTimeoutSeconds() * GET_FINDINGS_TIMEOUT_FACTOR);
		// The XML is parsed into a raw List and returned as TrackedFinding elements without a
		// per-element check.
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.get(IDeserializationFormat.fromXml(List.class), Legacy
						.getProject("findings", serverDetails, projectIdOrAlias, uniformPath, options)));
	}

	@Override
	public List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectIdOrAlias, String baseline,
			boolean includeChangedCodeFindings, ServerDetails serverDetails, CommitDescriptor commitDescriptor,
			boolean fetchAll) throws ServiceCallException {
		// Same request as getFindings, except that recursive is true and the "all" option can be
		// added.
		ListMap<String, String> options = ListMap.of("recursive", Boolean.TRUE.toString());

		if (commitDescriptor != null) {
			options.add("t", commitDescriptor.toServiceCallFormat());
		}

		if (baseline != null) {
			options.add("baseline", baseline);
			options.add("include-changed-code-findings", String.valueOf(includeChangedCodeFindings));
		}

		// "all" is sent only when fetchAll is true. When it is false the option is left out rather
		// than sent as false.
		if (fetchAll) {
			options.add("all", "true");
		}

		serverDetails = serverDetails.withTimeOut(serverDetails.getTimeoutSeconds() * GET_FINDINGS_TIMEOUT_FACTOR);
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.get(IDeserializationFormat.fromXml(List.class), Legacy
						.getProject("findings", serverDetails, projectIdOrAlias, uniformPath, options)));
	}

	@Override
	public BranchesInfo getBranches(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.get(IDeserializationFormat.fromXml(BranchesInfo.class),
						Legacy.getProject("branches", serverDetails, projectName)));
	}

	@Override
	public String addFindingBlacklistInfo(String projectIdOrAlias, FindingBlacklistInfo findingBlacklistInfo,
			String branchName, ServerDetails serverDetails) throws ServiceCallException {
		// Fetches the API info just to decide the body format, so blacklisting always makes two
		// requests.
		int apiVersion = getServiceAPIInfo(serverDetails).getApiVersion();
		if (apiVersion <= EServiceApiVersion.VERSION_6.getVersionNumber()) {
			// Servers up to API version 6 get the info without an ignore type
			findingBlacklistInfo = findingBlacklistInfo.cloneWithNewType(null);
		}

		// The finding id becomes a path segment, and the commit option points at the latest commit
		// on the given branch. The info is PUT as XML and the server's plain-text answer is
		// returned.
		String url = Legacy.getProject("finding-blacklist", serverDetails, projectIdOrAlias,
				findingBlacklistInfo.getFindingId(),
				ServiceClientUris.createCommitDescriptorOption(CommitDescriptor.latestOnBranch(branchName)));

		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.put(ISerializationFormat.toXml(), findingBlacklistInfo,
						IDeserializationFormat.asPlainText(), url));
	}

	@Override
	public String getSourceCode(CommitDescriptor commitDescriptor, String uniformPath, String projectIdOrAlias,
			ServerDetails serverDetails) throws ServiceCallException {
		// Unlike most methods, this uses the non-legacy ServiceClientUris.getProject. The commit
		// goes in as a single option pair, and the file content is read as unspecified plain text.
		Pair<String, String> options = ServiceClientUris.createCommitDescriptorOption(commitDescriptor);
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.get(IDeserializationFormat.asUnspecifiedPlainText(), ServiceClientUris
						.getProject("source-code-download", serverDetails, projectIdOrAlias, uniformPath, options)));
	}

	/**
	 * Determines all the projects that match the passed paths and branch.
	 */
	@Override
	public ProjectMapping[] calculateProjectMappings(ServerDetails serverDetails,
			List<String> paths, String projectIdOrAlias, String branch) throws ServiceCallException {
		// Project and branch are added only when they are neither null nor empty, so the options
		// may stay empty.
		ListMap<String, String> options = new ListMap<>();
		if (!StringUtils.isEmpty(projectIdOrAlias)) {
			options.add("project", projectIdOrAlias);
		}
		if (!StringUtils.isEmpty(branch)) {
			options.add("branch", branch);
		}

		// Servers older than API version 7 get the paths in the GET request, so the
		// joined paths are cut off at the last separator before the length limit.
		String pathSeparator = ",";
		// For example, ["a/X.java", "b/Y.java"] becomes "a/X.java,b/Y.java". An empty list gives
		// an empty string.
		String joinedRelativePaths = String.join(pathSeparator, paths);

		int apiVersion = getServiceAPIInfo(serverDetails).getApiVersion();

		// Below version 7 the paths go into the "file" query parameter. From version 7 on they go
		// into a POST body.
		if (apiVersion < EServiceApiVersion.VERSION_7.getVersionNumber()) {
			if (joinedRelativePaths.length() > MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH) {
				// The cut is at the last comma at or before index 6000, and the comma itself is
				// excluded. For example, with length 6010 and commas at 5990 and 6005, only the
				// first 5990 characters are kept, dropping every path from the one that crosses
				// the limit onward.
				int lastCommaBeforeCutoff = joinedRelativePaths.lastIndexOf(pathSeparator, MAPPINGS_GET_REQUEST_PATH_CUTOFF_LENGTH);
				joinedRelativePaths = joinedRelativePaths.substring(0, lastCommaBeforeCutoff);
			}
			options.add("file", joinedRelativePaths);
			return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
					ServiceClientCallable.get(IDeserializationFormat.fromXml(ProjectMapping[].class),
							Legacy.getGlobal("project-mapping", serverDetails, options)));
		} else {
			// Here the URI carries only project and branch. The full joined string is posted as
			// JSON without any cut.
			String url = Legacy.getGlobal("project-mapping", serverDetails, options);
			return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
					ServiceClientCallable.post(ISerializationFormat.toJson(), joinedRelativePaths,
							IDeserializationFormat.fromXml(ProjectMapping[].class), url));
		}
	}

	/**
	 * The upload data is first turned into a JSON string and then PUT as plain text. The base
	 * commit becomes a path segment, and the server's text answer is returned.
	 */
	public String uploadPreCommitData(ServerDetails serverDetails,
									  String project,
									  CommitDescriptor baseCommit,
									  PreCommitUploadData data) throws ServiceCallException {
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.put(ISerializationFormat.asPlainText(), JsonUtils.serializeToJSON(data),
						IDeserializationFormat.asPlainText(), Legacy.getProject("pre-commit", serverDetails, project, baseCommit.toServiceCallFormat())));
	}

	/**
	 * Reads the same "pre-commit" project endpoint that uploadPreCommitData writes to, without a
	 * commit segment, and parses the answer as a FindingDelta.
	 */
	public FindingDelta getPreCommitResult(ServerDetails serverDetails, String project) throws ServiceCallException {
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.get(IDeserializationFormat.fromXml(FindingDelta.class),
						Legacy.getProject("pre-commit", serverDetails, project)));
	}

	public Set<ELanguage> getLanguagesForProject(String projectIdOrAlias, ServerDetails serverDetails)
			throws ServiceCallException {
		// The project is passed as a query option of a global endpoint, not as a project path
		// segment.
		ELanguage[] languages = ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.get(IDeserializationFormat.fromXml(ELanguage[].class), Legacy
						.getGlobal("project-languages", serverDetails, Pair.createPair("project", projectIdOrAlias))));
		// Copies the array into a set, so duplicate languages collapse.
		return Sets.newHashSet(languages);
	}
	
	@Override
	public Set<String> getFileExtensionsForProject(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		int apiVersion = getServiceAPIInfo(serverDetails).getApiVersion();
		// Returns an empty set for version 7 and below without asking for extensions. Callers
		// cannot tell this apart from a project that has no extensions.
		if (apiVersion <= EServiceApiVersion.VERSION_7.getVersionNumber()) {
			// this is only supported with API v8 or newer
			return Collections.emptySet();
		}

		// This endpoint answers in JSON, unlike the XML used elsewhere. The set built below drops
		// duplicate extensions.
		List<String> extensions = ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.get(IDeserializationFormat.fromJsonList(String.class),
						ServiceClientUris.getProject("file-extensions", serverDetails, projectName)));
		return new HashSet<>(extensions);
	}

	public List<CommitDescriptor> getCommitsForRevision(String projectIdOrAlias, ServerDetails serverDetails,
			String revision) throws ServiceCallException {
		// The XML is parsed into a raw List and returned as CommitDescriptor elements without a
		// per-element check.
		List<CommitDescriptor> commits = ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.get(IDeserializationFormat.fromXml(List.class),
						Legacy.getProject("repository-timestamp-by-revision", serverDetails, projectIdOrAlias,
								revision)));
		if (commits == null) {
			// The service may return null instead of an empty list.
			return Collections.emptyList();
		}
		return commits;
	}

	public PreCommitServerLimits getPreCommitServerLimits(ServerDetails serverDetails) throws ServiceCallException {
		// Reads the pre-commit limits from a global endpoint, so no project is needed.
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.get(IDeserializationFormat.fromXml(PreCommitServerLimits.class),
						Legacy.getGlobal("pre-commit-server-limits", serverDetails)));
	}

	public String[] getBaselines(String projectIdOrAlias, ServerDetails serverDetails) throws ServiceCallException {
		// Reads the project's baselines as an XML string array.
		return ServiceClientCallable.withHttpClient(getHttpClient(serverDetails),
				ServiceClientCallable.get(IDeserializationFormat.fromXml(String[].class),
						Legacy.getProject("baselines", serverDetails, projectIdOrAlias)));
	}

}

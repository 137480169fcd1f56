package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.client.ApiNotSupportedException;
import com.melnevo.ide.commons.client.BranchNotFoundException;
import com.melnevo.ide.commons.client.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Every call names its target server through NamedServerDetails, so one instance can serve several
 * servers. Most methods report failures as ServiceCallException.
 * MelnevoConnectorUtils.deduceServerStateFromException turns its HTTP status into a server
 * state.
 */
public interface IMelnevoConnectorService extends IPluginService {

	/**
	 * Retrieves the current server state from the given Melnevo server,
	 * broadcasts the retrieved state and returns it.
	 */
	EMelnevoServerState getAndBroadcastServerState(NamedServerDetails serverDetails);

	/**
	 * Retrieves findings from Melnevo.
	 *
	 * @param serverDetails the server to retrieve findings from
	 * @param projectId the project ID to use
	 * @param resource the resource for which to get findings
	 * @param recursive Whether findings on sub-paths of the given path should be included
	 * @param commit the commit for which to retrieve the findings
	 * @param includeDeleted whether to include findings for deleted code at paths that are not part of the project
	 *            anymore
	 * @param user the user used as the "owner" of the findings
	 * @throws ServiceCallException the call failed. To deduce the error reason in detail, use the exception details
	 */
	FindingsWithCount getFindings(NamedServerDetails serverDetails, String projectId, UniformPath resource,
			boolean recursive, CommitDescriptor commit, boolean includeDeleted, String user)
			throws ServiceCallException, ProjectNotFoundException, BranchNotFoundException;

	/**
	 * Retrieves the check description for the given finding
	 */
	IdeCheckDescription getCheckDescription(NamedServerDetails serverDetails, String projectName, Finding finding)
			throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException,
			CheckDescriptionNotFoundException;

	/**
	 * Get file mappings for a list of paths to look for.
	 *
	 * @param baseCommitBranch The branch to return mappings for, typically the main development branch
	 * @param remotePaths A list of remote paths for example from different sources
	 * @throws ServiceCallException has details on errors thrown by the service
	 */
	List<ProjectMapping> getProjectMappings(NamedServerDetails serverDetails, String projectId,
			String baseCommitBranch,
			List<String> remotePaths) throws ServiceCallException;

	/**
	 * Retrieves a list of all supported file extensions, e.g.: ".4gl", ".abap", etc.
	 */
	Set<String> getFileExtensionsForProject(NamedServerDetails serverDetails, String projectId)
			throws ServiceCallException;

	/**
	 * Flags the given finding as a false positive.
	 *
	 * @return The ID of the created white-list entry.
	 */
	String flagFindingAsFalsePositive(NamedServerDetails serverDetails, String project, Finding finding, long timestamp,
			String user, String comment) throws ServiceCallException;

	/**
	 * Flags the given finding as tolerated.
	 *
	 * @return The ID of the created white-list entry.
	 */
	String flagFindingAsTolerated(NamedServerDetails serverDetails, String project, Finding finding, long timestamp,
			String user, String comment) throws ServiceCallException;

	/**
	 * Returns the list of all projects available on the server.
	 */
	Set<String> getProjects(NamedServerDetails serverDetails) throws ServiceCallException;

	/**
	 * Returns the list of all version-control branches within a project on the server.
	 */
	Set<String> getBranches(NamedServerDetails serverDetails, String projectName) throws ServiceCallException;

	/**
	 * Returns the default branch name, e.g.: "master"
	 */
	String getDefaultBranch(NamedServerDetails serverDetails, String projectName) throws ServiceCallException;

	/**
	 * Returns the source code of the given file at the given commit.
	 */
	String getSourceCode(NamedServerDetails serverDetails, String projectName, String filePath, CommitDescriptor commit)
			throws ServiceCallException;

	/**
	 * Performs a lookup for the commit-descriptors in the given project that correspond to the given {@link
	 * RevisionDescriptor}.
	 */
	List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails serverDetails, String projectName,
			RevisionDescriptor revisionDescriptor) throws ServiceCallException, ProjectNotFoundException;

	/**
	 * Returns the server limits to use for pre-commit uploads.
	 */
	PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails serverDetails) throws ServiceCallException;

	/**
	 * Uploads file contents for pre-commit analysis.
	 *
	 * @param commitDescriptor The commit which the contents should be added to. Can refer to a dummy branch.
	 * @param fileContents     Map of file path to file content.
	 * @param deletedFiles     Set of file paths of deleted files.
	 * @return The cache-id under which the resource can be referenced in further requests.
	 * @throws ServiceCallException Thrown if there is an error communicating with the server.
	 */
	String uploadPreCommitData(NamedServerDetails serverDetails, String projectName, CommitDescriptor commitDescriptor,
			Map<UniformPath, String> fileContents, Set<UniformPath> deletedFiles)
			throws ServiceCallException;

	/**
	 * Fetches pre-commit results from the given URL.
	 *
	 * @return The delta from the baseline if uploaded.
	 */
	Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails serverDetails, String resultUrl)
			throws ServiceCallException;

	/**
	 * Schedules precommit3.
	 */
	PreCommitResult requestPreCommit3Result(NamedServerDetails serverDetails, String projectName, String branchName,
			PreCommitUploadData uploadData) throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException;

	/**
	 * Polls the results of previously scheduled precommit3 jobs.
	 */
	PreCommitResult pollPreCommit3Result(NamedServerDetails serverDetails, String projectName, String branchName,
			Collection<String> jobIds) throws ServiceCallException, ApiNotSupportedException;

	/**
	 * Returns the baselines of the given project.
	 */
	List<String> getBaselines(NamedServerDetails serverDetails, String projectName) throws ServiceCallException;

	/**
	 * Like the other calls, this needs the server details of the server to query. Communication
	 * errors surface as ServiceCallException rather than as a special return value.
	 */
	String resolveMelnevoIdToSapSystemID(NamedServerDetails serverDetails, String uid) throws ServiceCallException;

	/**
	 * The selected project is passed by name. Failures surface as ServiceCallException, like the
	 * rest of this interface.
	 */
	String updateSapSystem(NamedServerDetails serverDetails, String selectedProject) throws ServiceCallException;

	/**
	 * Takes both the uid and a readable identifier. Failures surface as ServiceCallException, so a
	 * false result is not an error signal.
	 */
	boolean isUpdatingSapSystem(NamedServerDetails serverDetails, String uid, String readableIdentifier)
			throws ServiceCallException;

}

package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.client.ApiNotSupportedException;
import com.melnevo.ide.commons.client.BranchNotFoundException;
import com.melnevo.ide.commons.client.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;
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
 * Obtained from IServiceRegistry by the finding tasks. Every call names the target server
 * explicitly through NamedServerDetails or server.
 */
public interface IMelnevoConnectorService extends IPluginService {
	EMelnevoServerState getAndBroadcastServerState(NamedServerDetails serverDetails);

	FindingsWithCount getFindings(NamedServerDetails serverDetails, String projectId, UniformPath uniformPath,
			boolean withIndirectFindings,
			CommitDescriptor commitDescriptor, boolean useBranchForEmptyCommits, String baseBranch)
			throws ServiceCallException, ProjectNotFoundException, BranchNotFoundException;

	IdeCheckDescription getCheckDescription(NamedServerDetails serverDetails, String projectId, Finding finding)
			throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException,
			CheckDescriptionNotFoundException;

	List<ProjectMapping> getProjectMappings(NamedServerDetails serverDetails, String user, String password,
			List<String> availableProjectIds) throws ServiceCallException;

	Set<String> getFileExtensionsForProject(NamedServerDetails serverDetails, String projectId)
			throws ServiceCallException;

	/**
	 * The blacklisting tasks pass the current time in milliseconds as timestamp and require a base
	 * branch. A true result makes them force a re-fetch of the finding's local resource, so return
	 * true only when the server state changed.
	 */
	boolean flagFindingAsFalsePositive(NamedServerDetails serverDetails, String melnevoProject,
			IIdeIdentifiableFinding finding, long timestamp, String baseBranch, String rationale)
			throws ServiceCallException;

	/**
	 * Same contract as flagFindingAsFalsePositive: true triggers a re-fetch of findings for the
	 * finding's local resource.
	 */
	boolean flagFindingAsTolerated(NamedServerDetails serverDetails, String melnevoProject,
			IIdeIdentifiableFinding finding, long timestamp, String baseBranch, String rationale)
			throws ServiceCallException;

	Set<String> getProjects(NamedServerDetails serverDetails) throws ServiceCallException;

	Set<String> getBranches(NamedServerDetails serverDetails, String projectId) throws ServiceCallException;

	/**
	 * Retrieves the default branch of the given project.
	 * 
	 * @throws IllegalStateException
	 *             if this service is called with an api version which does not support requesting the default branch.
	 */
	String getDefaultBranch(NamedServerDetails serverDetails, String projectId) throws ServiceCallException;

	/**
	 * @throws IllegalStateException
	 *             if this service is called with an api version which does not support specifying commits.
	 */
	String getSourceCode(NamedServerDetails serverDetails, String melnevoProject, String branch,
			CommitDescriptor commitDescriptor) throws ServiceCallException;

	/**
	 * ProjectNotFoundException is declared separately from ServiceCallException, so callers can
	 * tell an unknown project apart from a failed call.
	 */
	List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails serverDetails, String melnevoProject,
			RevisionDescriptor revisionDescriptor) throws ServiceCallException, ProjectNotFoundException;

	/**
	 * Retrieves server limits regarding pre-commit analysis. Will return "null" when no limits are enforced.
	 */
	PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails server) throws ServiceCallException;

	/**
	 * Uploads changed files to allow Melnevo to perform pre-commit analysis. May return "null" if the upload was not
	 * successful, because there were e.g. too many files to upload.
	 */
	String uploadPreCommitData(NamedServerDetails server, String melnevoProject, CommitDescriptor commitDescriptor,
			Map<UniformPath, String> uniformPathToContent, Set<UniformPath> deletedUniformPaths)
			throws ServiceCallException;

	/**
	 * Attempts to fetch the result of an upload with the given precommit token. Will return an empty optional if no
	 * results were available yet.
	 */
	Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails server, String token) throws ServiceCallException;

	/**
	 * Uploads changed files to allow either Melnevo or the Melnevo IDE plugin to perform pre-commit analysis, by
	 * requesting pre-commit analysis results.
	 * Returns a @PreCommitResult container.
	 */
	PreCommitResult requestPreCommit3Result(NamedServerDetails server, String melnevoProject, String branch,
			PreCommitUploadData uploadData) throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException;

	/**
	* Polls Melnevo for pre-commit 3 results by the given token. Will return "null" if no results were available yet.
	 */
	PreCommitResult pollPreCommit3Result(NamedServerDetails server, String publicProjectId, String token,
			Collection<String> allUniformPaths) throws ServiceCallException, ApiNotSupportedException;

	/**
	 * Retrieves the list of baselines for a project.
	 *
	 */
	List<String> getBaselines(NamedServerDetails serverDetails, String projectId) throws ServiceCallException;

	/**
	 * Retrieves the melnevo mapped SAP system ID of the server.
	 *
	 * @throws IllegalStateException if this service is called with an api version which does not support fetching the ID.
	 */
	String resolveMelnevoIdToSapSystemID(NamedServerDetails registeredServer, String project) throws ServiceCallException;

	/**
	 * Retrieves the task ID for the scheduled synchronization of ABAP projects of the server.
	 *
	 * @throws IllegalStateException if this service is called with an api version which does not support the synchronisation.
	 */
	String synchronizeAbapProjects(NamedServerDetails registeredServer, String project) throws ServiceCallException;

	/**
	 * Checks if synchronization of ABAP projects are in progress on the remote server determined by the given Task ID.
	 *
	 * @throws IllegalStateException if this service is called with an api version which does not support the state.
	 */
	boolean isSynchronizingAbapProjects(NamedServerDetails registeredServer, String project, String taskId) throws ServiceCallException;
}

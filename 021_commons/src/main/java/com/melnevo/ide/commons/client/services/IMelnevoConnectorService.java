/*
 * Declares the requests the IDE plugin sends to a Melnevo server. Every method takes the
 * NamedServerDetails of the target server as its first argument, so one implementation can serve
 * several configured servers. All methods except getAndBroadcastServerState declare
 * ServiceCallException for failed server calls. Callers such as the blacklisting and
 * check-description tasks turn that exception into a connection-error notification via
 * MelnevoConnectorUtils. Some methods also declare checked exceptions for an unknown project or
 * branch, a missing API feature or a missing check description, and callers report each of these
 * in its own way.
 */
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
import com.melnevo.service.testimpact.prioritization.legacy.PrioritizableTestPre80;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A stateless Melnevo connection service that is responsible for sending requests to Melnevo.
 */
public interface IMelnevoConnectorService extends IPluginService {

	/** Will inform all listeners about the current server state. */
	EMelnevoServerState getAndBroadcastServerState(NamedServerDetails serverDetails);

	/**
	 * Reads findings for a resource path at the given commit and returns them together with a
	 * count. An unknown project and an unknown branch are separate checked exceptions, so callers
	 * can tell them apart from a failed server call.
	 */
	FindingsWithCount getFindings(NamedServerDetails serverDetails, PublicProjectId projectId, UniformPath resourcePath,
			boolean includeChildren, CommitDescriptor commit, boolean includeFilterAtCommits, String jwtToken)
			throws ServiceCallException, ProjectNotFoundException, BranchNotFoundException;

	/**
	 * Gets the check description for the type of the given {@link Finding}.
	 *
	 * @throws ServiceCallException
	 *             if an exception occurs during the service interaction with MelneVo.
	 * @throws ApiNotSupportedException
	 *             if melnevo API does not support check descriptions
	 * @throws CheckDescriptionNotFoundException
	 *             if the check description type was not found on melnevo
	 */
	IdeCheckDescription getCheckDescription(NamedServerDetails serverDetails, String melnevoProject, Finding finding)
			throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException,
			CheckDescriptionNotFoundException;

	/**
	 * Maps the given resource paths to project mappings for one project and branch.
	 */
	List<ProjectMapping> getProjectMappings(NamedServerDetails serverDetails, PublicProjectId projectId, String branch,
			List<String> resourcePaths) throws ServiceCallException;

	Set<String> getFileExtensionsForProject(NamedServerDetails serverDetails, PublicProjectId publicProjectId)
			throws ServiceCallException;

	/**
	 * Returns a status string. Both blacklisting tasks treat only the exact value "success" as
	 * done and log nothing for any other value. An implementation that reports success differently
	 * would therefore leave the finding neither refetched nor removed from the cache.
	 */
	String addFindingBlacklistInfo(NamedServerDetails serverDetails, PublicProjectId projectId, String branchName,
			FindingBlacklistInfo findingBlacklistInfo) throws ServiceCallException;

	/**
	 * Lists the projects visible on the given server.
	 */
	Set<PublicProjectId> getProjects(NamedServerDetails serverDetails) throws ServiceCallException;

	@SuppressWarnings("javadoc")
	Set<String> getBranches(NamedServerDetails serverDetails, PublicProjectId projectId) throws ServiceCallException;

	/**
	 * Returns the default branch name for a project.
	 */
	String getDefaultBranch(NamedServerDetails serverDetails, PublicProjectId projectId) throws ServiceCallException;

	/**
	 * Returns the content of one file of a project at the given commit.
	 */
	String getSourceCode(NamedServerDetails serverDetails, PublicProjectId projectId, String filePath,
			CommitDescriptor commit) throws ServiceCallException;

	/**
	 * Resolves an IDE-side revision into zero or more server commits. It can fail with
	 * ProjectNotFoundException, separately from a failed server call.
	 */
	List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails serverDetails, PublicProjectId projectId,
			RevisionDescriptor revision) throws ServiceCallException, ProjectNotFoundException;

	PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails serverDetails) throws ServiceCallException;

	/**
	 * Uploads changed file contents keyed by uniform path, plus a set of deleted paths, relative
	 * to a base commit. It returns a string result.
	 */
	String uploadPreCommitData(NamedServerDetails serverDetails, PublicProjectId projectId, CommitDescriptor baseCommit,
			Map<UniformPath, String> uploadedContents, Set<UniformPath> deletedPaths) throws ServiceCallException;

	/**
	 * The result is an Optional, so callers must handle the case where no finding delta is
	 * returned.
	 */
	Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails serverDetails, PublicProjectId projectId)
			throws ServiceCallException;

	/**
	 * Sends pre-commit upload data along with a JWT token. It can fail because the server API
	 * lacks the feature or because the project is unknown.
	 */
	PreCommitResult requestPreCommit3Result(NamedServerDetails serverDetails, PublicProjectId projectId, String jwtToken,
			PreCommitUploadData uploadData)
			throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException;

	/**
	 * Takes a job ID and a collection of result IDs to poll. It can also fail with
	 * ApiNotSupportedException.
	 */
	PreCommitResult pollPreCommit3Result(NamedServerDetails serverDetails, PublicProjectId projectId, String jobId,
			Collection<String> resultIds) throws ServiceCallException, ApiNotSupportedException;

	List<String> getBaselines(NamedServerDetails serverDetails, PublicProjectId projectId) throws ServiceCallException;

	/**
	 * The suppression covers the deprecated PrioritizableTestPre80 type in the return value. The
	 * varargs ideContexts may be empty.
	 */
	@SuppressWarnings("deprecation")
	List<PrioritizableTestPre80> getTestsImpactedByCommit(NamedServerDetails serverDetails, PublicProjectId projectId,
			CommitDescriptor commit, String... ideContexts) throws ServiceCallException;

	/**
	 * Resolves a project on the server to a SAP system ID string.
	 */
	String resolveMelnevoIdToSapSystemID(NamedServerDetails serverDetails, PublicProjectId projectId)
			throws ServiceCallException;

	String updateSapSystem(NamedServerDetails serverDetails, String sapSystemId) throws ServiceCallException;

	/**
	 * Takes the SAP system ID and a request token, and answers with a plain boolean.
	 */
	boolean isUpdatingSapSystem(NamedServerDetails serverDetails, String sapSystemId, String requestToken)
			throws ServiceCallException;
}

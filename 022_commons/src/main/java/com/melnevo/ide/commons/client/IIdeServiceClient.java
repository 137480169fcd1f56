package com.melnevo.ide.commons.client;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;

/** Interface for the endpoints used by the IDE plugins. */
public interface IIdeServiceClient {

	int LICENSE_EXPIRED_STATUS_CODE = 597;

	Set<String> getProjects() throws ServiceCallException;

	Set<String> getActiveBranches(String projectId) throws ServiceCallException;

	String getDefaultBranch(String projectId) throws ServiceCallException;

	/**
	 * Resolves a Melnevo project ID to an SAP System ID.
	 *
	 * @param melnevoProjectId corresponds to the active analysis profile, the repository name in Simple Mode or the
	 *                           project id in Complex Mode.
	 */
	String resolveMelnevoIdToSapSystemID(String melnevoProjectId) throws ServiceCallException;

	/**
	 * Synchronizes the ABAP projects for the given sapSystemID.
	 *
	 * @param sapSystemID the sap system id
	 */
	String synchronizeAbapProjects(String sapSystemID) throws ServiceCallException;

	/**
	 * Checks whether we have already requested an export for the given sapSystemID.
	 *
	 * @return returns <code>true</code> if we are currently syncing files to Melnevo.
	 */
	boolean isSynchronizingAbapProjects(String sapSystemID, String exportJobId) throws ServiceCallException;

	/**
	 * Loads the source code for the given file from Melnevo.
	 *
	 * @param projectId     the Melnevo project id.
	 * @param fileTimestamp the {@link CommitDescriptor} for which to retrieve the version of the file.
	 * @param uniformPath   the uniform path of the resource
	 */
	String getSourceCode(String projectId, String uniformPath, CommitDescriptor fileTimestamp)
			throws ServiceCallException;

	/**
	 * Loads all findings for the given commit. Note that this only loads the findings which even occurred in the given
	 * folder (i.e. not its children).
	 *
	 * @param projectId the Melnevo project id.
	 * @param branch    the Melnevo project's branch.
	 * @param commit    the {@link CommitDescriptor} for which to retrieve the findings for the given uniform path.
	 * @param path      the uniform path of the folder whose findings are to be retrieved.
	 */
	FindingsWithCount getFindings(String projectId, String branch, boolean regexAssessmentReportCompatibility,
			CommitDescriptor commit, String path, boolean withNeighbourhood) throws ServiceCallException,
			BranchNotFoundException, ProjectNotFoundException;

	/**
	 * Similar to {@link #getFindings(String, String, boolean, CommitDescriptor, String, boolean)} but including
	 * the findings for all children of the given uniform path.
	 */
	FindingsWithCount getFindingsRecursive(String projectId, String branch,
			boolean regexAssessmentReportCompatibility, CommitDescriptor commit, String path, boolean withNeighbourhood)
			throws ServiceCallException, BranchNotFoundException, ProjectNotFoundException;

	IdeCheckDescription getCheckDescription(String projectId, Finding finding) throws ServiceCallException,
			ApiNotSupportedException, CheckDescriptionNotFoundException, ProjectNotFoundException;

	/**
	 * Flags the given findings as false positive.
	 *
	 * @param projectId the Melnevo project id.
	 * @param branch    the Melnevo project's branch.
	 * @param finding   the finding.
	 * @param userId    the id of the user flagging the finding.
	 * @param comment   the comment provided by the user.
	 * @return true if the finding was flagged as false positive, false otherwise.
	 */
	boolean flagFindingAsFalsePositive(String projectId, String branch, IIdeIdentifiableFinding finding, long detectionTimestamp,
			String userId, String comment) throws ServiceCallException;

	/**
	 * Marks the given findings as tolerated on Melnevo.
	 *
	 * @param projectId the Melnevo project id.
	 * @param branch    the Melnevo project's branch.
	 * @param finding   the finding.
	 * @param userId    the id of the user who tolerates the finding.
	 * @param comment   the comment provided while toleration.
	 * @return true if the finding was marked as tolerated, false otherwise.
	 */
	boolean flagFindingAsTolerated(String projectId, String branch, IIdeIdentifiableFinding finding, long detectionTimestamp,
			String userId, String comment) throws ServiceCallException;

	/**
	 * Calculates project mappings
	 *
	 * @param projectId        the Melnevo project id.
	 * @param alternativePaths alternative local paths.
	 * @return list of project mappings
	 */
	List<ProjectMapping> calculateProjectMappings(String projectId, List<String> alternativePaths,
			String characteristicFilePath) throws ServiceCallException;

	/**
	 * Returns the file extensions for the given Melnevo project
	 *
	 * @param projectId the Melnevo project id.
	 * @return set of file extensions
	 */
	Set<String> getFileExtensionsForProject(String projectId) throws ServiceCallException;

	/**
	 * @param projectId the Melnevo project id.
	 * @param revision  the revision
	 * @return the commit infos for a specific revisions for the given Melnevo project
	 */
	List<CommitDescriptor> getCommitsForRevision(String projectId, String revision) throws ServiceCallException, ProjectNotFoundException;

	/**
	 * @returns PreCommitServerLimits with information about the limits of pre-commit analysis.
	 */
	PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException;

	/**
	 * Uploads pre-commit data.
	 */
	String uploadPreCommitData(String projectId, CommitDescriptor baseCommit,
			PreCommitUploadData preCommitUploadData) throws ServiceCallException, ProjectNotFoundException;

	/**
	 * @returns an optional pre-commit result. If absent, the result is not available yet and polling should continue
	 * later.
	 */
	Optional<FindingDelta> getPreCommitResult(String uploadHandle) throws ServiceCallException;

	/**
	 * Uploads pre-commit3 data.
	 */
	PreCommitResult requestPreCommit3Result(String projectId, String triggerId,
			PreCommitUploadData preCommitUploadData)
			throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException;

	/**
	 * Polls the pre-commit3 result for the given upload handles.
	 */
	PreCommitResult pollPreCommit3Result(String projectId, String triggerId, Collection<String> uploadHandles)
			throws ServiceCallException, ApiNotSupportedException;

	/**
	 * Returns all baselines in all active profiles of the given Melnevo project ID.
	 */
	List<String> getBaselines(String projectId) throws ServiceCallException;

	/** Calls Melnevo to determine whether the license is still valid. */
	boolean hasValidLicense() throws ServiceCallException;
}

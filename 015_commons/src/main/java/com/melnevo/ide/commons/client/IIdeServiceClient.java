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

/**
 * Communicates with any Melnevo server from version 6.0 and up. If you add
 * methods here that are not supported in certain Melnevo versions, you need to
 * throw {@link ApiNotSupportedException} for Melnevo versions in which such a
 * call is not available
 */
public interface IIdeServiceClient {
	/**
	 * Status code this client gives a ServiceCallException when a request is refused because the
	 * license check failed. It is not a standard HTTP status.
	 */
	int LICENSE_EXPIRED_STATUS_CODE = 597;
	/**
	 * Factor applied to the configured server timeout for findings requests. For example, a
	 * 30-second timeout becomes 60 seconds.
	 */
	int GET_FINDINGS_TIMEOUT_FACTOR = 2;

	/**
	 * Returns the public IDs of the projects the server lists.
	 */
	Set<String> getProjects() throws ServiceCallException;

	Set<String> getActiveBranches(String publicProjectId) throws ServiceCallException;

	String getDefaultBranch(String publicProjectId) throws ServiceCallException;

	/** Resolve a Melnevo ID to the respective SAP system ID */
	String resolveMelnevoIdToSapSystemID(String publicProjectId) throws ServiceCallException;

	/** Trigger the update of a SAP system and returns a status update ID for it */
	String updateSapSystem(String sapSystemId) throws ServiceCallException;

	/** Returns whether the update of a SAP system identified by the given status update ID is still running */
	boolean isUpdatingSapSystem(String sapSystemId, String updateId) throws ServiceCallException;

	/**
	 * Gets the sourcecode of a resource based to the given
	 * {@link CommitDescriptor}.
	 */
	String getSourceCode(String publicProjectId, String uniformPath, CommitDescriptor commitDescriptor)
			throws ServiceCallException;

	/**
	 * Gets findings for a specific resource for a specific {@link CommitDescriptor}.
	 * <p>
	 * Identical to {@link #getFindingsRecursive(String, String, boolean, CommitDescriptor, String, boolean)},
	 * except if uniformPath is a folder. In this case getFindings returns the findings contained in
	 * folder, while getFindingsRecursive returns the findings contained in the folder and its
	 * sub-folders.
	 */
	FindingsWithCount getFindings(String publicProjectId, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException, BranchNotFoundException, ProjectNotFoundException;

	/**
	 * Gets findings for a specific resource for a specific {@link CommitDescriptor}.
	 * <p>
	 * Identical to {@link #getFindings(String, String, boolean, CommitDescriptor, String, boolean)},
	 * except if uniformPath is a folder. In this case getFindingsRecursive returns the findings
	 * contained in the folder and its sub-folders, while getFindings returns the findings contained
	 * in folder.
	 */
	FindingsWithCount getFindingsRecursive(String publicProjectId, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commitDescriptor, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException, BranchNotFoundException, ProjectNotFoundException;

	/**
	 * Clients for servers without this endpoint throw ApiNotSupportedException instead of
	 * returning a value.
	 */
	IdeCheckDescription getCheckDescription(String publicProjectId, Finding finding)
			throws ServiceCallException, ApiNotSupportedException, CheckDescriptionNotFoundException,
			ProjectNotFoundException;

	/**
	 * Flags the finding at the latest commit of branchName. The returned string is a status text,
	 * not server data.
	 */
	String flagFindingAsFalsePositive(String publicProjectId, String user, IIdeIdentifiableFinding finding, long timestamp,
			String branchName, String rationale) throws ServiceCallException;

	/**
	 * Same contract as flagFindingAsFalsePositive, but records a toleration.
	 */
	String flagFindingAsTolerated(String publicProjectId, String user, IIdeIdentifiableFinding finding, long timestamp,
			String branchName, String rationale) throws ServiceCallException;

	List<ProjectMapping> calculateProjectMappings(String publicProjectId, List<String> paths, String branchName)
			throws ServiceCallException;

	Set<String> getFileExtensionsForProject(String publicProjectId) throws ServiceCallException;

	List<CommitDescriptor> getCommitsForRevision(String publicProjectId, String revision) throws ServiceCallException,
			ProjectNotFoundException;

	PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException;

	String uploadPreCommitData(String publicProjectId, CommitDescriptor baseCommit, PreCommitUploadData data)
			throws ServiceCallException, ProjectNotFoundException;

	/**
	 * An empty Optional means the server returned no body for the pre-commit result.
	 */
	Optional<FindingDelta> getPreCommitResult(String publicProjectId) throws ServiceCallException;

	/** Requests a pre-commit operation to be run, returning an initial result with temporary data only. */
	PreCommitResult requestPreCommit3Result(String publicProjectId, String branch, PreCommitUploadData uploadData)
			throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException;

	/** Polls the result of a previously requested pre-commit operation identified by the given token. */
	PreCommitResult pollPreCommit3Result(String publicProjectId, String token, Collection<String> allUniformPaths)
			throws ServiceCallException, ApiNotSupportedException;

	/**
	 * Returns only the baseline names, in the order the server sends them.
	 */
	List<String> getBaselines(String publicProjectId) throws ServiceCallException;

	/** Returns <code>true</code> if the Melnevo server license is OK. */
	boolean hasValidLicense() throws ServiceCallException;
}

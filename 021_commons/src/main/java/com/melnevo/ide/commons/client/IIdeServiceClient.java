package com.melnevo.ide.commons.client;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.legacy.PrioritizableTestPre80;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;

/**
 * Interface providing all functionality required by the Melnevo IDE plugins to communicate with Melnevo. All the API
 * methods throw one of the
 * <ul>
 * <li>{@link ServiceCallException} for errors owing to connection issues</li>
 * <li>{@link ApiNotSupportedException} if the API endpoint is not supported by the Melnevo version that is
 * targeted</li>
 * <li>{@link ApiExceptionBase} if there was any other error</li>
 * </ul>
 */
public interface IIdeServiceClient {

	/**
	 * Tells whether the client has a valid license.
	 *
	 * @throws ServiceCallException
	 *             if checking the license failed.
	 */
	boolean hasValidLicense() throws ServiceCallException;

	/** Contacts the Melnevo server and retrieves the existing project aliases for all projects. */
	Set<String> getProjects() throws ServiceCallException;

	/** Contacts the Melnevo server and retrieves the existing branches for the specified project. */
	Set<String> getActiveBranches(String projectName) throws ServiceCallException;

	/** Contacts the Melnevo server and retrieves the default branch for the specified project. */
	String getDefaultBranch(String projectName) throws ServiceCallException;

	/**
	 * Resolves the Melnevo ID associated with the given {@code sapSystemId} to the Melnevo SAP System ID.
	 */
	String resolveMelnevoIdToSapSystemID(String sapSystemId) throws ServiceCallException;

	/**
	 * Updates the SAP system with the given {@code sapSystemId} and returns the ID of the asynchronous update job. This
	 * can be used to check the job status (see {@link #isUpdatingSapSystem(String, String)}.
	 */
	String updateSapSystem(String sapSystemId) throws ServiceCallException;

	/**
	 * Checks whether the SAP system associated with the given {@code sapSystemId} is currently in an update state with
	 * the job corresponding to the {@code updateId} ub progress.
	 */
	boolean isUpdatingSapSystem(String sapSystemId, String updateId) throws ServiceCallException;

	/**
	 * Retrieves the source code for a file/project on a given {@link CommitDescriptor}.
	 *
	 * @param melnevoProject
	 *            The name of the project.
	 * @param uniformPath
	 *            The unified path to the source file.
	 * @param commit
	 *            The commit/branch to retrieve the source code from.
	 * @return The source code of the file on the given commit or null if the file on the given commit is empty.
	 *
	 * @throws ServiceCallException
	 *             if either the HTTP request fails or the server responded with an error code.
	 */
	String getSourceCode(String melnevoProject, String uniformPath, CommitDescriptor commit)
			throws ServiceCallException;

	/**
	 * Retrieves the findings for a file on a given {@link CommitDescriptor}.
	 *
	 * @param melnevoProject
	 *            The name of the project.
	 * @param uniformPath
	 *            The unified path to the file.
	 * @param caseInsensitivePath
	 *            Whether to handle the file path as case insensitive.
	 * @param commit
	 *            The commit/branch to retrieve the findings from.
	 * @param baseline
	 *            The baseline to subtract results from. Can be empty if no baseline is specified.
	 * @param includeChangedCodeFindings
	 *            Whether to include findings of changed code in this commit.
	 * @return The findings for one file of the given uniform unified path.
	 * @throws ProjectNotFoundException
	 *             if the given Melnevo project does not exist.
	 * @throws ServiceCallException
	 *             if either the HTTP request fails or the server responded with an error code.
	 * @throws BranchNotFoundException
	 *             if the given project is known but empty and the requested branch does not exist.
	 */
	FindingsWithCount getFindings(String melnevoProject, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commit, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException, BranchNotFoundException, ProjectNotFoundException;

	/**
	 * Retrieves the findings for a uniform path on a given {@link CommitDescriptor}.
	 *
	 * @param melnevoProject
	 *            The name of the project.
	 * @param uniformPath
	 *            The unified path to the folder.
	 * @param caseInsensitivePath
	 *            Whether to handle the file path as case insensitive.
	 * @param commit
	 *            The commit/branch to retrieve the findings from.
	 * @param baseline
	 *            The baseline to subtract results from. Can be empty if no baseline is specified.
	 * @param includeChangedCodeFindings
	 *            Whether to include findings of changed code in this commit.
	 * @throws ProjectNotFoundException
	 *             if the given Melnevo project does not exist.
	 * @throws ServiceCallException
	 *             if either the HTTP request fails or the server responded with an error code.
	 * @throws BranchNotFoundException
	 *             if the given project is known but empty and the requested branch does not exist.
	 */
	FindingsWithCount getFindingsRecursive(String melnevoProject, String uniformPath, boolean caseInsensitivePath,
			CommitDescriptor commit, String baseline, boolean includeChangedCodeFindings)
			throws ServiceCallException, BranchNotFoundException, ProjectNotFoundException;

	/**
	 * Retrieves the check description by its finding type id 
	 * 
	 * @param projectName
	 *            The name of the project.
	 * @param finding
	 *            The finding for which to find the check description.
	 * @return the check description.
	 * @throws CheckDescriptionNotFoundException
	 *             if no check description was found. 
	 * */
	IdeCheckDescription getCheckDescription(String projectName, Finding finding) throws ServiceCallException,
			ApiNotSupportedException, CheckDescriptionNotFoundException, ProjectNotFoundException;

	/**
	 * Creates the entry in the blacklist on the server so that the finding will not be displayed anymore.
	 *
	 * @param melnevoProjectName
	 *            the project name as defined in Melnevo.
	 * @param blacklistInfo
	 *            contains the reasoning for blacklisting the finding, the Melnevo finding id and the blacklist type.
	 * @param branchName
	 *            the branch on which the blacklisted finding was marked.
	 * @return the result of the http call.
	 */
	String addFindingBlacklistInfo(String melnevoProjectName, FindingBlacklistInfo blacklistInfo, String branchName)
			throws ServiceCallException;

	/**
	 * Uses the Melnevo auto prefix mapping service to calculate project mappings for the given list of file paths.
	 */
	List<ProjectMapping> calculateProjectMappings(String projectName, List<String> filePaths, String branchName)
			throws ServiceCallException;

	/** Gets the file extensions that make up a project in Melnevo. */
	Set<String> getFileExtensionsForProject(String project) throws ServiceCallException;

	/**
	 * Returns a list of supported commit for the given <code>commitInfo</code>. This will return a list of
	 * {@link CommitDescriptor}s. {@link CommitDescriptor}s may then be used to retrieve source code or file findings
	 * from the Melnevo server.
	 * 
	 * @param projectAlias
	 *            the project name as defined in Melnevo
	 * @param revision
	 *            the revision of the commit in question (e.g. a svn revision)
	 */
	List<CommitDescriptor> getCommitsForRevision(String projectAlias, String revision)
			throws ServiceCallException, ProjectNotFoundException;

	/** Retrieves the server-side limits for a pre-commit analysis. */
	PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException;

	/**
	 * Uploads the given pre-commit analysis data for the given project to the server and starts the pre commit
	 * analysis. The project will be created implicitly if it doesn't exist if the user is authorized to create
	 * projects.
	 *
	 * @param projectName
	 *            the time series/project on which the analysis will be done
	 * @param baseCommit
	 *            The {@link CommitDescriptor} on which the analysis will be based. Generally, this should be equivalent
	 *            to HEAD.
	 * @return the ID for the pre commit analysis run
	 */
	String uploadPreCommitData(String projectName, CommitDescriptor baseCommit, PreCommitUploadData data)
			throws ServiceCallException, ProjectNotFoundException;

	/**
	 * Queries the Melnevo server for a pre-commit result with the given <code>projectName</code>. If successful an
	 * {@link Optional} will be returned, that may be empty if no user with the username of the caller could be found.
	 *
	 * @return the {@link FindingDelta} corresponding to the analysis result <br>
	 * @throws ServiceCallException
	 *             if either the HTTP request fails or the server could not authenticate the user or the server responded
	 *             with an error code.
	 */
	Optional<FindingDelta> getPreCommitResult(String projectName) throws ServiceCallException;

	/**
	 * Requests that the Melnevo server run pre-commit 3 on the given {@code uploadData} and return the result. If the
	 * result is not ready yet, we will receive a token that allows us to later poll for the result.
	 * 
	 * @see IIdeServiceClient#pollPreCommit3Result(String, String, Collection)
	 */
	PreCommitResult requestPreCommit3Result(String projectName, String branchName, PreCommitUploadData uploadData)
			throws ServiceCallException, ApiNotSupportedException, ProjectNotFoundException;

	/**
	 * Poll melnevo for the result of an analysis that was requested, which is identified by the given token.
	 * 
	 * @see IIdeServiceClient#requestPreCommit3Result(String, String, PreCommitUploadData)
	 */
	PreCommitResult pollPreCommit3Result(String projectName, String commitToken, Collection<String> allUploadedFiles)
			throws ServiceCallException, ApiNotSupportedException;

	/**
	 * Get all baseline names for a project.
	 */
	List<String> getBaselines(String projectName) throws ServiceCallException;

	/**
	 * Get all test impacted by the given changedElements.
	 * 
	 * @param partitions
	 *            optional parameter to adjust which partitions are considered for impact analysis
	 */
	List<PrioritizableTestPre80> getTestsImpactedByCommit(String projectName, CommitDescriptor commit,
			String... partitions)
			throws ServiceCallException;

	/** Used as the status code when the check for a valid license fails. */
	int LICENSE_EXPIRED_STATUS_CODE = 597;

	/**
	 * Requesting findings on branches is in practice slower than on the default timeout when projects get large. Thus,
	 * in order to avoid unnecessary timeouts, the timeout for requests of findings should be increased by this factor.
	 */
	int GET_FINDINGS_TIMEOUT_FACTOR = 2;
}

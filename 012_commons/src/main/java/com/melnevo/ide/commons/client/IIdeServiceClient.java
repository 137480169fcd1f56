package com.melnevo.ide.commons.client;

import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.SAPSystemNotFoundException;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.ProjectMapping;
import com.melnevo.ide.commons.util.MelnevoVersion;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PreCommitUploadData;

/**
 * Represents a client for the Melnevo IDE service API.
 */
public interface IIdeServiceClient {

	/**
	 * @return the version of the Melnevo server this client is communicating with.
	 */
	MelnevoVersion getServerVersion();

	/**
	 * @return the IDs of all projects available on the server.
	 */
	Set<String> getProjects() throws NetworkExceptionBase;

	/**
	 * @param projectId
	 * 		ID of the project to retrieve live branches for.
	 */
	Set<String> getActiveBranches(String projectId) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Retrieves the Melnevo configured default branch for the given project.
	 * @param projectId
	 * 		The given project ID.
	 * @return the default branch name.
	 * @throws NetworkExceptionBase
	 * 		If a general problem occurred regarding the connection.
	 * @throws ProjectNotFoundException
	 * 		If the project was not found.
	 */
	String getDefaultBranch(String projectId) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Resolves the given Melnevo project ID to its SAP system identifier. Like the other
	 * project-scoped calls, it declares ProjectNotFoundException for an unknown project and
	 * NetworkExceptionBase for connection problems.
	 */
	String resolveMelnevoIdToSapSystemID(String projectId) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Starts the asynchronously generation of abap projects on the given sap system.
	 *
	 * @param no
	 * 		sap system no
	 * @throws NetworkExceptionBase
	 * 		If a general problem occurred regarding the connection.
	 */
	String synchronizeAbapProjects(String no) throws NetworkExceptionBase, SAPSystemNotFoundException;

	/**
	 * @return true if the generation of abap projects on the given sap system with the given sap project name and no is
	 * in progress.
	 */
	boolean isSynchronizingAbapProjects(String projectId, String no) throws NetworkExceptionBase;

	/**
	 * Retrieves all findings for the specified resource urls.
	 *
	 * @param commit
	 * 		The commit to retrieve findings for.
	 * @param includeCount
	 * 		Whether findings count should be included in the result.
	 * @param includeFindings
	 * 		Whether findings in the result should be included. Can be useful only to get the total count.
	 */
	FindingsWithCount getFindings(String projectId, String branchName, boolean includeCount, IdeCommit commit,
			boolean includeFindings) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	/**
	 * Retrieves all findings for the specified resource urls.
	 *
	 * @param commit
	 * 		The commit to retrieve findings for.
	 * @param includeCount
	 * 		Whether findings count should be included in the result.
	 * @param includeFindings
	 * 		Whether findings in the result should be included. Can be useful only to get the total count.
	 */
	FindingsWithCount getFindingsRecursive(String projectId, String branchName, boolean includeCount, IdeCommit commit,
			boolean includeFindings) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	/**
	 * Retrieves the {@link IdeCheckDescription} for the given {@link Finding}.
	 *
	 * @return the check description.
	 */
	IdeCheckDescription getCheckDescription(String projectId, Finding finding)
			throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException,
			CheckDescriptionNotFoundException;

	/**
	 * Marks a finding as false positives so it no longer appears in future upload results.
	 *
	 * @param commit
	 * 		The commit start flagging finding from.
	 * @param finding
	 * 		The findingID to flag as a false positive
	 * @param rationale
	 * 		A text explaining the reason for the ignoring flagging finding.
	 * @return true iff flagging finding as false positive succeeded.
	 */
	boolean flagFindingAsFalsePositive(String projectId, String branchName, IIdeIdentifiableFinding finding, long commit,
			String user, String rationale) throws NetworkExceptionBase;

	/**
	 * Marks a finding as tolerated so it no longer appears in future upload results.
	 *
	 * @param commit
	 * 		The commit start flagging finding from.
	 * @param finding
	 * 		The findingID to flag as tolerated
	 * @param rationale
	 * 		A text explaining the reason for the ignoring flagging finding.
	 * @return true iff flagging finding as tolerated succeeded.
	 */
	boolean flagFindingAsTolerated(String projectId, String branchName, IIdeIdentifiableFinding finding, long commit,
			String user, String rationale) throws NetworkExceptionBase;

	/**
	 * Retrieves the project mappings for the given file paths in the given commit.
	 *
	 * @param filePaths
	 * 		List of workspace-relative paths.
	 * @param branchName
	 *         The commit at which to calculate the file's project mapping.
	 * @return Mapping of workspace-relative file paths to project IDs of the Melnevo projects they map to
	 */
	List<ProjectMapping> calculateProjectMappings(String projectId, List<String> filePaths, String branchName)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Requests a pre-commit3 analysis and waits for its results to be available.
	 *
	 * @param preCommit3UploadData
	 * 		The uploadData containing the content and path of the files defined as pre-transferred or deleted
	 * @param branchName
	 * 		The branch currently used in the IDE
	 * @return The result data from the pre-commit request.
	 */
	PreCommitResult requestPreCommit3Result(String projectId, String branchName,
			PreCommitUploadData preCommit3UploadData) throws NetworkExceptionBase, ApiNotSupportedException,
			ProjectNotFoundException;

	/**
	 * Polls for the pre-commit3 results to be available based on the given {@code tokens}.
	 *
	 * @param tokens
	 * 		The tokens to wait for answers on.
	 * @param branchName
	 * 		The branch where the tokens prepare analysis was triggered for
	 * @return The full results as soon as all given tokens are available, otherwise a {@link
	 * PreCommitResult#isPartial} token.
	 */
	PreCommitResult pollPreCommit3Result(String projectId, String branchName, Collection<String> tokens)
			throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException;

	/**
	 * Clears the pre-commit data for the given token on the given branch.
	 *
	 * @param token
	 * 		The token to clear.
	 * @param branchName
	 * 		The branch for which the prepare analysis was triggered for.
	 * @return true if successful, false otherwise.
	 */
	boolean clearPreCommitBranch(String projectId, String branchName, String token)
			throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException;

	/**
	 * Checks whether this IDE should be allowed to use the service, based on the servers licenses information.
	 */
	boolean hasValidLicense() throws NetworkExceptionBase;
}

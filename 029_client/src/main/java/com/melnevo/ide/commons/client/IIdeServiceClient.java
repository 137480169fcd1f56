package com.melnevo.ide.commons.client;

import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.SAPSystemNotFoundException;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.config.path.CodePath;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Interface to be used by the Melnevo IDE plugins.
 *
 * <p>
 * We define a separate interface here, as we have different implementations for different Melnevo versions, but we
 * need to hide the implementation details from the rest of the code.
 */
public interface IIdeServiceClient {
	/** Which Melnevo API version the client is using. */
	MelnevoVersion getUsedApiVersion();

	/** Queries the server for the range of API versions it supports. */
	MelnevoVersionRange getServerSupportedApiVersions() throws NetworkExceptionBase;

	/**
	 * Queries the server for the available projects. Requires that the version number of the server is compatible with
	 * this client version.
	 */
	Set<String> getProjects() throws NetworkExceptionBase;

	/**
	 * Queries the server for the active branches in the given project. Requires that the version number of the server
	 * is compatible with this client implementation.
	 *
	 * @throws ProjectNotFoundException If the given project does not exist server-side. Be aware that it might not be
	 *                                  compatible with the client.
	 */
	Set<String> getActiveBranches(String projectName) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Returns the default branch for the given project. Requires that the version number of the server is compatible
	 * with this client implementation.
	 *
	 * @throws ProjectNotFoundException If the given project does not exist server-side. Be aware that it might not be
	 *                                  compatible with the client.
	 */
	String getDefaultBranch(String projectName) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Resolves a Melnevo ID to a SAP system ID. Requires that the version number of the server is compatible with
	 * this client implementation.
	 *
	 * @throws ProjectNotFoundException If the given project does not exist server-side. Be aware that it might not be
	 *                                  compatible with the client.
	 */
	String resolveMelnevoIdToSapSystemID(String melnevoId) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Starts the synchronization of all ABAP projects related to the SAP system identified by the given system ID.
	 * Returns a user-message indicating success or failure.
	 */
	String synchronizeAbapProjects(String sapSystemId) throws NetworkExceptionBase, SAPSystemNotFoundException;

	/** Returns whether ABAP projects are currently being synchronized. */
	boolean isSynchronizingAbapProjects(String sapSystemId, String projectName) throws NetworkExceptionBase;

	/**
	 * Retrieves the findings for the given code path in the given project.
	 *
	 * @param projectName The Melnevo project name
	 * @param codePath    The code path to retrieve the findings for
	 * @param includeAll  Whether all findings should be included
	 * @param commit      The code version
	 * @param limit       The maximum number of findings to retrieve
	 * @throws NetworkExceptionBase     When some network errors occur
	 * @throws ProjectNotFoundException No such project
	 * @throws BranchNotFoundException  No such branch
	 */
	IdeFindingsWithCount getFindings(String projectName, CodePath codePath, boolean includeAll, IdeCommit commit,
									 int limit) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	/**
	 * Returns the detailed description of a given check.
	 */
	IdeCheckDescription getCheckDescription(String projectName, IdeFinding finding) throws NetworkExceptionBase,
			ProjectNotFoundException, CheckDescriptionNotFoundException;

	/**
	 * Flags the given finding as a false positive. Returns whether the flagging succeeded.
	 */
	boolean flagFindingAsFalsePositive(String projectName, String branchName, String findingId, long timestamp, String commentAuthor, String commentText) throws NetworkExceptionBase;

	/**
	 * Flags the given finding as tolerated. Returns whether the flagging succeeded.
	 */
	boolean flagFindingAsTolerated(String projectName, String branchName, String findingId, long timestamp, String commentAuthor, String commentText) throws NetworkExceptionBase;

	/**
	 * Translates the given repository paths into project paths.
	 */
	List<String> calculateProjectMappings(String projectName, List<String> repositoryPaths, String branchName) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Requests a pre-commit result from Melnevo. Melnevo may not immediately have a result ready. Users of this
	 * API should call {@link #pollPreCommit3Result(String, String, Collection)} to poll for the result.
	 *
	 * <p>
	 * After the caller is finished with fetching results, they should call
	 * {@link #clearPreCommitBranch(String, String, String)} to clean up the pre-commit branch.
	 * </p>
	 */
	IdePreCommitResult requestPreCommit3Result(String projectName, String branchName, Map<CodePath, @Nullable String> codePathContents) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Polls the Melnevo server for the result of a pre-commit requested via
	 * {@link #requestPreCommit3Result(String, String, Map)}.
	 *
	 * <p>
	 * After the caller is finished with fetching results, they should call
	 * {@link #clearPreCommitBranch(String, String, String)} to clean up the pre-commit branch.
	 * </p>
	 */
	IdePreCommitResult pollPreCommit3Result(String projectName, String branchName, Collection<CodePath> codePaths) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Clear the given pre-commit branch.
	 */
	boolean clearPreCommitBranch(String projectName, String branchName, String preCommitBranchName) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Requests the pre-commit server limits of the target Melnevo server.
	 */
	IdePreCommitServerLimits getPreCommitServerLimits() throws NetworkExceptionBase;

	/**
	 * Returns whether the connected Melnevo instance has a valid license.
	 */
	boolean hasValidLicense() throws NetworkExceptionBase;

	/**
	 * Returns the resource type for the given code path.
	 *
	 * @throws BranchNotFoundException  If the given branch does not exist server-side. Be aware that it might not be
	 *                                  compatible with the client.
	 * @throws ProjectNotFoundException If the given project does not exist server-side. Be aware that it might not be
	 *                                  compatible with the client.
	 * @throws NetworkExceptionBase     if an error occurs while sending a request.
	 */
	EResourceType getResourceType(String projectName, @Nullable String branchName, CodePath codePath) throws NetworkExceptionBase,
			ProjectNotFoundException, BranchNotFoundException;
}

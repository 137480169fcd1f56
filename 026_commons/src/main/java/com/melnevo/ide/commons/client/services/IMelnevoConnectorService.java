package com.melnevo.ide.commons.client.services;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.RationaleRequiredException;
import com.melnevo.ide.commons.client.exceptions.UnsupportedMelnevoServerApiVersionException;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.MelnevoConnectionDetails;
import com.melnevo.ide.commons.ti.IdeImpactedTestCase;
import com.melnevo.ide.config.path.CodePath;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Central access point for connect to Melnevo.
 */
public interface IMelnevoConnectorService extends IPluginService {

	/**
	 * Obtains the server state for the given connection details and broadcasts the server state.
	 */
	EMelnevoServerState getAndBroadcastServerState(MelnevoConnectionDetails connectionDetails);

	/**
	 * Queries all current issues for the given code path. Optionally filter findings by commit and/or limit number
	 * of results.
	 *
	 * @param maxResults limit max number of results
	 */
	IdeFindingsWithCount getFindings(MelnevoConnectionDetails connectionDetails, String project, CodePath codePath,
			boolean recursive, IdeCommit commit, int maxResults) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	/**
	 * Returns the impacted tests between two commits, i.e. the tests that cover changed code between current and
	 * baseline commit, and the tests that are explicitly flagged as changed.
	 *
	 * @param currentCommit  current commit
	 * @param baselineCommit baseline commit
	 * @param changedTests   set of changed tests
	 * @throws NetworkExceptionBase      if the tests cannot be fetched because of service communication problems
	 * @throws ProjectNotFoundException if the given project is not available in the given Melnevo connection
	 */
	ImmutableList<IdeImpactedTestCase> getImpactedTests(MelnevoConnectionDetails connectionDetails, String projectId,
			IdeCommit currentCommit, IdeCommit baselineCommit, Set<String> changedTests) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Fetches the available testwise coverage partitions for the current upload destination.
	 *
	 * @throws NetworkExceptionBase      when communication with the server did not work
	 * @throws ProjectNotFoundException if the given project is not available in the given Melnevo connection
	 */
	ImmutableSet<String> getTestwiseCoveragePartitions(MelnevoConnectionDetails connectionDetails, String projectId,
			IdeCommit commit) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Returns related tests sorted from most impacted to least impacted, i.e. first returned test has the highest
	 * probability of having changed in comparison with the baseline commit.
	 *
	 * @param currentCommit  current commit
	 * @param baselineCommit baseline commit
	 * @throws NetworkExceptionBase      if the tests cannot be fetched because of service communication problems
	 * @throws ProjectNotFoundException if the given project is not available in the given Melnevo connection
	 */
	ImmutableList<IdeImpactedTestCase> getRelatedTests(MelnevoConnectionDetails connectionDetails, String projectId,
			IdeCommit currentCommit, IdeCommit baselineCommit, int maxResults) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Returns the check description for a specific finding.
	 *
	 * @throws NetworkExceptionBase      when communication with the server did not work
	 * @throws UnsupportedMelnevoServerApiVersionException
	 * @throws ProjectNotFoundException if the given project is not available in the given Melnevo connection
	 * @throws CheckDescriptionNotFoundException if the check does not exist/has no description
	 */
	IdeCheckDescription getCheckDescription(MelnevoConnectionDetails connectionDetails, String projectId,
			IdeFinding finding) throws NetworkExceptionBase, UnsupportedMelnevoServerApiVersionException,
			ProjectNotFoundException, CheckDescriptionNotFoundException;

	/**
	 * Fetches the path{line}url mapping from the database path to our repository, and back. Allows to calculate the
	 * physicalPath on the developer, and the webUrl to Melnevo for a fileName with one call.
	 *
	 * @throws NetworkExceptionBase      if there is an exception during the connection to the backend
	 * @throws ProjectNotFoundException if the given project is not available in the given Melnevo connection
	 */
	List<String> getProjectMappings(MelnevoConnectionDetails connectionDetails, String projectId, String physicalPath,
			List<String> webUrls) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Marks a finding as false positive
	 *
	 * @return true if the finding got assessed, false if not
	 * @throws NetworkExceptionBase       when communication with the server did not work
	 * @throws RationaleRequiredException
	 */
	boolean flagFindingAsFalsePositive(MelnevoConnectionDetails connectionDetails, String projectId, String branchName, long code,
			String requestingUser, String rationaleForAssessment) throws NetworkExceptionBase, RationaleRequiredException;

	/**
	 * Marks a finding as tolerated
	 *
	 * @return true if the finding was assessed, false if not
	 * @throws NetworkExceptionBase
	 * @throws RationaleRequiredException
	 */
	boolean flagFindingAsTolerated(MelnevoConnectionDetails connectionDetails, String projectId, String branchName, long code,
			String requestingUser, String rationaleForAssessment) throws NetworkExceptionBase, RationaleRequiredException;

	/**
	 * Gets a list of all available projects given the connection details
	 *
	 * @throws NetworkExceptionBase if getting the list of projects was not possible due to network errors
	 */
	Set<String> getProjects(MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase;

	/**
	 * Gets the name of the default branch in the given project
	 *
	 * @throws NetworkExceptionBase if getting the name of the default branch was not possible
	 */
	String getDefaultBranch(MelnevoConnectionDetails connectionDetails, String projectId) throws NetworkExceptionBase;

	/**
	 * Requests a pre-commit analysis of the given files against the target branch. Each code path
	 * maps to its content, and the map type allows a null content value. Unlike polling, this call
	 * declares ProjectNotFoundException.
	 */
	IdePreCommitResult requestPreCommit3Result(MelnevoConnectionDetails connectionDetails, String projectId,
			String targetBranch, Map<CodePath, @Nullable String> filesWithContent, boolean fullAnalysis) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Polls the pre-commit result for the given files on the target branch. It declares only
	 * NetworkExceptionBase.
	 */
	IdePreCommitResult pollPreCommit3Result(MelnevoConnectionDetails connectionDetails, String projectId,
			String targetBranch, Collection<CodePath> listOfFilesToPoll) throws NetworkExceptionBase;

	/**
	 * Clears the staging branch on the server.
	 *
	 * @return true if clearing was successful
	 * @throws NetworkExceptionBase      if communication with the server failed
	 * @throws ProjectNotFoundException if the given project is not available in the given Melnevo connection
	 */
	boolean clearPreCommitBranch(MelnevoConnectionDetails connectionDetails, String projectId, String branchName)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Gets the pre-commit limits of the server.
	 *
	 * @throws NetworkExceptionBase if communication with the server failed
	 */
	IdePreCommitServerLimits getPreCommitServerLimits(MelnevoConnectionDetails connectionDetails)
			throws NetworkExceptionBase;

	/**
	 * Resolves the Melnevo ID of an ABAP system to an SAP system ID and returns it.
	 *
	 * @throws NetworkExceptionBase if communication with the server failed
	 */
	String resolveMelnevoIdToSapSystemID(MelnevoConnectionDetails connectionDetails, String melnevoId)
			throws NetworkExceptionBase;

	/**
	 * Requests that the ABAP projects of the assigned system are put in the queue for synchronized uploads to the
	 * system.
	 *
	 * @throws NetworkExceptionBase if communication with the server failed
	 */
	String synchronizeAbapProjects(MelnevoConnectionDetails connectionDetails, String sapSystemId)
			throws NetworkExceptionBase;

	/**
	 * Requests whether the ABAP projects referenced by the given synchronization ID are currently being synchronized
	 * to the given Melnevo system.
	 *
	 * @throws NetworkExceptionBase if communication with the server failed
	 */
	boolean isSynchronizingAbapProjects(MelnevoConnectionDetails connectionDetails,
			String sapSystemId, String synchronizationId) throws NetworkExceptionBase;

	/**
	 * Determines the resource type of a code path.
	 *
	 * @param branchName The desired branch, or null if the connector would upload with revision to the default branch
	 */
	EResourceType getResourceType(MelnevoConnectionDetails connectionDetails, String projectId,
			@Nullable String branchName, CodePath codePath) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

}

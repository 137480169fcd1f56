package com.melnevo.ide.commons.client.services;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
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
 * Allows to perform calls against Melnevo's REST api.
 */
public interface IMelnevoConnectorService extends IPluginService {

	/** Fetches the current state of the Melnevo server and broadcasts notifications, if necessary. */
	EMelnevoServerState getAndBroadcastServerState(MelnevoConnectionDetails connectionDetails);

	/**
	 * Fetches the findings for the given resource (and, if requested, its children).
	 *
	 * @param connectionDetails Contains all the data required to connect and authenticate with a Melnevo server.
	 * @param resourcePath      The {@link CodePath} of the resource
	 * @throws NetworkExceptionBase If we encountered any network related or Melnevo server error.
	 */
	IdeFindingsWithCount getFindings(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			CodePath resourcePath,
			boolean includeChildren,
			IdeCommit baseCommit,
			int limit
	) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	/**
	 * @return the tests impacted by the given changes (base revision and filtered coverage files).
	 * @throws NetworkExceptionBase If we encountered any network related or Melnevo server error.
	 */
	ImmutableList<IdeImpactedTestCase> getImpactedTests(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			IdeCommit baseCommit,
			IdeCommit includedRevision,
			Set<String> filteredCoverageFiles
	) throws NetworkExceptionBase, ProjectNotFoundException;

	/** Returns the testwise coverage partitions for the given revision. */
	ImmutableSet<String> getTestwiseCoveragePartitions(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			IdeCommit includedRevision
	) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * @return Tests related to the changes between the given commits.
	 * @throws NetworkExceptionBase If we encountered any network related or Melnevo server error.
	 */
	ImmutableList<IdeImpactedTestCase> getRelatedTests(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			IdeCommit baseCommit,
			IdeCommit endCommit,
			int maxNumberOfTests
	) throws NetworkExceptionBase, ProjectNotFoundException;

	/** Fetches the full check description of a finding. */
	IdeCheckDescription getCheckDescription(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			IdeFinding finding
	) throws NetworkExceptionBase, UnsupportedMelnevoServerApiVersionException, ProjectNotFoundException, CheckDescriptionNotFoundException;

	/**
	 * Given a list of repository-aware paths, fetches for each a matching uniform path from Melnevo.
	 *
	 * @param branchName branch to use for resolving the paths
	 */
	List<String> getProjectMappings(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			String branchName,
			List<String> paths
	) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * @see IFlagFindingServiceCall#flagFindingAsFalsePositive(String, String, String, long, String, String)
	 */
	boolean flagFindingAsFalsePositive(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			String findingId,
			long timestamp,
			String branchName,
			String rationale
	) throws NetworkExceptionBase;

	/**
	 * @see IFlagFindingServiceCall#flagFindingAsTolerated(String, String, String, long, String, String)
	 */
	boolean flagFindingAsTolerated(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			String findingId,
			long timestamp,
			String branchName,
			String rationale
	) throws NetworkExceptionBase;

	/** Fetches all available project names from the given server. */
	Set<String> getProjects(MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase;

	/**
	 * Gets the branches for the given project in Melnevo
	 *
	 * @param connectionDetails The details of the Melnevo server
	 * @param projectId         The name of the Melnevo project
	 * @return The list of branch names
	 */
	Set<String> getBranches(MelnevoConnectionDetails connectionDetails, String projectId) throws NetworkExceptionBase;

	/**
	 * Gets the default branch for the given project in Melnevo
	 *
	 * @param connectionDetails The details of the Melnevo server
	 * @param projectId         The name of the Melnevo project
	 * @return The name of the default branch
	 */
	String getDefaultBranch(MelnevoConnectionDetails connectionDetails, String projectId) throws NetworkExceptionBase;

	/**
	 * Requests a pre-commit analysis for the given paths and their contents.
	 */
	IdePreCommitResult requestPreCommit3Result(MelnevoConnectionDetails connectionDetails, String projectId,
											   String username, Map<CodePath, @Nullable String> codePathToContent)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Polls the pre-commit result for the given paths.
	 */
	IdePreCommitResult pollPreCommit3Result(MelnevoConnectionDetails connectionDetails,
											   String projectId, String username, Collection<CodePath> codePaths)
			throws NetworkExceptionBase;

	/**
	 * Clears the pre-commit branch of the given user.
	 */
	boolean clearPreCommitBranch(MelnevoConnectionDetails connectionDetails, String projectId, String username,
								 String lastModifiedIso)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Fetches the pre-commit limits of the server.
	 */
	IdePreCommitServerLimits getPreCommitServerLimits(MelnevoConnectionDetails connectionDetails)
			throws NetworkExceptionBase;

	/**
	 * Resolves the given Melnevo project id to its SAP system id.
	 */
	String resolveMelnevoIdToSapSystemID(MelnevoConnectionDetails connectionDetails, String melnevoProjectId)
			throws NetworkExceptionBase;

	/**
	 * Starts synchronizing the ABAP projects of the given SAP system.
	 *
	 * @return The task id
	 */
	String synchronizeAbapProjects(MelnevoConnectionDetails connectionDetails, String sapSystemId)
			throws NetworkExceptionBase;

	/**
	 * @return Whether Melnevo is still synchronizing the ABAP projects or not
	 */
	boolean isSynchronizingAbapProjects(MelnevoConnectionDetails connectionDetails, String taskId, String sapSystemId)
			throws NetworkExceptionBase;

	/** Returns the type of the given resource. */
	EResourceType getResourceType(
			MelnevoConnectionDetails connectionDetails,
			String projectId,
			@Nullable String branchname,
			CodePath codePath) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

}

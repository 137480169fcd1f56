/*
 * Declares the operations that the IDE side calls on a server: state, findings, check
 * descriptions, path mappings, flagging findings, project and branch lists, pre-commit analysis,
 * and ABAP project synchronization. Most methods pair network failure with typed checked
 * exceptions for a missing project, branch or check description, so callers can handle each case
 * separately. Pre-commit work is split across two calls. requestPreCommit3Result takes file
 * contents, and pollPreCommit3Result takes a revision and paths. Both return the same result type.
 */
package com.melnevo.ide.commons.client.services;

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
import com.melnevo.ide.config.path.CodePath;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Melnevo operations for the IDE; every method takes the connection details of the server it
 * talks to, so one service can serve several servers.
 */
public interface IMelnevoConnectorService extends IPluginService {

	/**
	 * This is the only method here without a throws clause, so callers get a state value rather
	 * than a checked exception.
	 */
	EMelnevoServerState getAndBroadcastServerState(MelnevoConnectionDetails connectionDetails);

	/**
	 * Callers must handle ProjectNotFoundException and BranchNotFoundException separately from
	 * network failure.
	 */
	IdeFindingsWithCount getFindings(MelnevoConnectionDetails connectionDetails, String projectId, CodePath codePath,
			boolean includeAll, IdeCommit commit, int maxTopFindings) throws NetworkExceptionBase,
			ProjectNotFoundException, BranchNotFoundException;

	/**
	 * This is the only method here declaring UnsupportedMelnevoServerApiVersionException, so
	 * callers must also handle a version rejection alongside a missing project or check
	 * description.
	 */
	IdeCheckDescription getCheckDescription(MelnevoConnectionDetails connectionDetails, String projectId,
			IdeFinding finding) throws NetworkExceptionBase, UnsupportedMelnevoServerApiVersionException,
			ProjectNotFoundException, CheckDescriptionNotFoundException;

	/**
	 * The commit timestamp is passed as a String together with the paths to map, and a missing
	 * project is reported by ProjectNotFoundException.
	 */
	List<String> getProjectMappings(MelnevoConnectionDetails connectionDetails, String projectId,
			String commitTimestamp, List<String> paths) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * The finding is identified by project, commit, numeric finding id and uniform path, and the
	 * message goes along with the flag.
	 */
	boolean flagFindingAsFalsePositive(MelnevoConnectionDetails connectionDetails, String projectId, String commitId,
			long findingId, String uniformPath, String message) throws NetworkExceptionBase;

	/**
	 * Takes the same parameters as flagFindingAsFalsePositive and returns a boolean in the same
	 * way.
	 */
	boolean flagFindingAsTolerated(MelnevoConnectionDetails connectionDetails, String projectId, String commitId,
			long findingId, String uniformPath, String message) throws NetworkExceptionBase;

	/**
	 * Returns a collection of available project aliases for the Melnevo instance.
	 *
	 * @throws NetworkExceptionBase if the connection to Melnevo fails.
	 */
	Set<String> getProjects(MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase;

	/**
	 * Returns the set of all branches known by Melnevo.
	 *
	 * @throws NetworkExceptionBase if the connection to Melnevo fails.
	 */
	Set<String> getBranches(MelnevoConnectionDetails connectionDetails, String projectId)
			throws NetworkExceptionBase;

	/**
	 * Returns the name of the default branch in Melnevo.
	 *
	 * @throws NetworkExceptionBase if the connection to Melnevo fails.
	 */
	String getDefaultBranch(MelnevoConnectionDetails connectionDetails, String projectId) throws NetworkExceptionBase;

	/**
	 * Values in the files map may be null, as its annotation allows, so implementations must
	 * accept a path without content.
	 */
	IdePreCommitResult requestPreCommit3Result(MelnevoConnectionDetails connectionDetails, String projectId,
			String branch, Map<CodePath, @Nullable String> files) throws NetworkExceptionBase,
			ProjectNotFoundException;

	/**
	 * Only NetworkExceptionBase is declared here, unlike the request call, so a missing project is
	 * not signalled by ProjectNotFoundException.
	 */
	IdePreCommitResult pollPreCommit3Result(MelnevoConnectionDetails connectionDetails, String projectId,
			String revision, Collection<CodePath> codePaths) throws NetworkExceptionBase;

	/**
	 * The pending branch and user name are both required, and a missing project surfaces as
	 * ProjectNotFoundException.
	 */
	boolean clearPreCommitBranch(MelnevoConnectionDetails connectionDetails, String projectId, String pendingBranch,
			String userName) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Takes no project id, only the server's connection details.
	 */
	IdePreCommitServerLimits getPreCommitServerLimits(MelnevoConnectionDetails connectionDetails)
			throws NetworkExceptionBase;

	String resolveMelnevoIdToSapSystemID(MelnevoConnectionDetails connectionDetails, String sapId)
			throws NetworkExceptionBase;

	/**
	 * Takes a whole server group and returns a String, whereas isSynchronizingAbapProjects below
	 * asks about one server within a group.
	 */
	String synchronizeAbapProjects(MelnevoConnectionDetails connectionDetails, String abapServerGroup)
			throws NetworkExceptionBase;

	boolean isSynchronizingAbapProjects(MelnevoConnectionDetails connectionDetails, String abapServerGroup,
			String abapServer) throws NetworkExceptionBase;

	/**
	 * The branch may be null, as its annotation allows, while a missing project or branch is
	 * reported by its own exception type.
	 */
	EResourceType getResourceType(MelnevoConnectionDetails connectionDetails, String projectId,
			@Nullable String branch, CodePath codePath) throws NetworkExceptionBase, ProjectNotFoundException,
			BranchNotFoundException;

}

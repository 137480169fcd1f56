package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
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
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service that provides general communication functionality to the Melnevo platform. */
public interface IMelnevoConnectorService extends IPluginService {

	/**
	 * Updates the server state for the given Melnevo Server Details and sends a broadcast to the update panel
	 * middleware.
	 */
	EMelnevoServerState getAndBroadcastServerState(NamedServerDetails serverDetails);

	/**
	 * Fetches a {@link FindingsWithCount} for the given {@link UniformPath} from the specified version based on the
	 * provided {@code commitDescriptor}. If {@code includeChildren} is set to true,
	 * the {@link FindingsWithCount} of the path and its children will be returned. If {@code calculateDeltas} is set to
	 * true,
	 * deltas will be calculated
	 */
	FindingsWithCount getFindings(NamedServerDetails serverDetails, String projectId, UniformPath uniformPath,
			boolean includeChildren, CommitDescriptor commitDescriptor, boolean calculateDeltas, String baselineName) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	/**
	 * Fetches an {@link IdeCheckDescription} from the given Melnevo server for a given
	 * finding ID and project.
	 */
	IdeCheckDescription getCheckDescription(NamedServerDetails serverDetails, String projectId,
			Finding finding) throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException, CheckDescriptionNotFoundException;

	/** Uses the getProjectMapping service to get {@link ProjectMapping}s for a given {@link UniformPath}. */
	List<ProjectMapping> getProjectMappings(NamedServerDetails serverDetails, String projectId,
			String fileContent, List<String> uniformPaths) throws NetworkExceptionBase;

	/** Provide the file extensions for the given Melnevo project */
	Set<String> getFileExtensionsForProject(NamedServerDetails serverDetails, String projectId)
			throws NetworkExceptionBase;

	/**
	 * Flags the given {@link Finding} in the given project as false positive. The finding is assumed to be located in
	 * the given commit.
	 */
	boolean flagFindingAsFalsePositive(NamedServerDetails serverDetails, String projectId, IIdeIdentifiableFinding finding,
			long commitTimestamp, String username, String comment) throws NetworkExceptionBase;

	/**
	 * Flags the given {@link Finding} in the given project as tolerated. The finding is assumed to be located in the
	 * given commit.
	 */
	boolean flagFindingAsTolerated(NamedServerDetails serverDetails, String projectId, IIdeIdentifiableFinding finding,
			long commitTimestamp, String username, String comment) throws NetworkExceptionBase;

	/** Returns the set of project IDs (aka configuration IDs) that are available on the server. */
	Set<String> getProjects(NamedServerDetails serverDetails) throws NetworkExceptionBase;

	/** Returns the set of branch names that are available on the server for the given project. */
	Set<String> getBranches(NamedServerDetails serverDetails, String projectId) throws NetworkExceptionBase;

	/** Returns the name of the default branch configured on the server for the given project. */
	String getDefaultBranch(NamedServerDetails serverDetails, String projectId) throws NetworkExceptionBase;

	/** Get the source code for a file from Melnevo. */
	String getSourceCode(NamedServerDetails serverDetails, String projectId, String uniformPath,
			CommitDescriptor branchCommitDescriptor) throws NetworkExceptionBase;

	/** Maps the given revision to a list of commits using the configured VCS connectors in Melnevo. */
	List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails serverDetails,
			String projectId, RevisionDescriptor revisionDescriptor) throws NetworkExceptionBase, ProjectNotFoundException;

	/** Returns the limits the Melnevo platform places on pre-commit requests. */
	PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails serverDetails) throws NetworkExceptionBase;

	/** Upload the current status of the given files using the pre-commit upload API. */
	String uploadPreCommitData(NamedServerDetails serverDetails, String projectId,
			CommitDescriptor baseline, Map<UniformPath, String> changedFileContentsByPath,
			Set<UniformPath> deletedPaths) throws NetworkExceptionBase;

	/**
	 * Fetch the result of pre-commit analysis of given files using the pre-commit result API. The results will appear
	 * once the phase 1 of pre-commit analysis is done, slightly after upload of files is done.
	 */
	Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails serverDetails, String projectId) throws NetworkExceptionBase;

	/**
	 * Send findings to Melnevo phase 3 of pre-commit analysis. The 202 return results are fetched later once the
	 * analysis is finished server side.
	 */
	PreCommitResult requestPreCommit3Result(NamedServerDetails serverDetails, String projectId, String branch,
			PreCommitUploadData uploadData) throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException;

	/** Fetch the result once the analysis stated with {@link #requestPreCommit3Result} finished server side */
	PreCommitResult pollPreCommit3Result(NamedServerDetails serverDetails, String projectId, String token,
			Collection<String> allUniformPaths) throws NetworkExceptionBase, ApiNotSupportedException;

	/**
	 * Clears pre-commit data for the given user and branch.
	 *
	 * @return true if clearing succeded, false if we could clear it before, without error
	 */
	boolean clearPreCommitBranch(NamedServerDetails serverDetails, String projectId, String branch, String username)
			throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException;

	/** Get a list of baselines (newest first) for the specified project. */
	List<String> getBaselines(NamedServerDetails serverDetails, String projectId)
			throws NetworkExceptionBase;

	/** Resolves Melnevo id to a SAP system id (used by the melnevo-sapcopernicus-connector). */
	String resolveMelnevoIdToSapSystemID(NamedServerDetails serverDetails, String id)
			throws NetworkExceptionBase;

	/** Triggers uploading ABAP projects via Melnevo-SAP Copernicus Connector. */
	String synchronizeAbapProjects(NamedServerDetails serverDetails, String melnevoProjectId)
			throws NetworkExceptionBase;

	/** Determines whether the ABAP projects are being synced at the moment. */
	boolean isSynchronizingAbapProjects(NamedServerDetails serverDetails, String sapSystemId, String melnevoProjectId)
			throws NetworkExceptionBase;
}

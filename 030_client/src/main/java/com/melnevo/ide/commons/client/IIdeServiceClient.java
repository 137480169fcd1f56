package com.melnevo.ide.commons.client;

import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.SAPSystemNotFoundException;
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.ProjectMapping;
import com.melnevo.ide.config.path.CodePath;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Abstracts how we interact with Melnevo. */
public interface IIdeServiceClient {

	/** Loads the version number of the Melnevo instance. */
	MelnevoVersion getServerVersion();

	/** Returns the projects that are accessible for the given user on the Melnevo server. */
	Set<String> getProjects() throws NetworkExceptionBase;

	/** Returns the active branches for the given project. */
	Set<String> getActiveBranches(String project) throws NetworkExceptionBase, ProjectNotFoundException;

	/** Returns the configured default branch for the given project. */
	String getDefaultBranch(String project) throws NetworkExceptionBase, ProjectNotFoundException;

	/** Resolves the given Melnevo ID to a SAPSystem ID. */
	String resolveMelnevoIdToSapSystemID(String melnevoId) throws NetworkExceptionBase, ProjectNotFoundException;

	/** Synchronizes the ABAP projects for the given system ID on the Melnevo server */
	String synchronizeAbapProjects(String sapSystemId) throws NetworkExceptionBase, SAPSystemNotFoundException;

	/** Checks whether the ABAP project synchronization is still running */
	boolean isSynchronizingAbapProjects(String project, String jobId) throws NetworkExceptionBase;

	/** Loads the {@link IdeFinding}s in the project's head revision for the given path. */
	IdeFindingsWithCount getFindings(
			String project,
			CodePath path,
			boolean skipMetaData,
			IdeCommit commit,
			boolean useBaseline
	) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	/**
	 * Loads all {@link IdeFinding}s for files in the project's head revision under the given path recursively.
	 * Virtual folders are files returned, whose {@link IdeFinding#getPath()} does not correlate with any existing
	 * file/directory but merely represent the chosen findings grouping.
	 */
	IdeFindingsWithCount getFindingsRecursive(
			String project,
			CodePath path,
			boolean skipMetaData,
			IdeCommit commit,
			boolean useBaseline
	) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	/** Loads the check description for the given finding. */
	IdeCheckDescription getCheckDescription(String project, IdeFinding finding) throws NetworkExceptionBase,
			ApiNotSupportedException, ProjectNotFoundException, CheckDescriptionNotFoundException;

	/**
	 * Flags the finding defined by the given {@code finding} as a false positive.
	 *
	 * @return {@code true} if the false-positive was successfully flagged.
	 */
	boolean flagFindingAsFalsePositive(
			String project,
			String branchName,
			IIdeIdentifiableFinding finding,
			long timestamp,
			String username,
			String comment
	) throws NetworkExceptionBase;

	/**
	 * Flags the finding defined by the given {@code finding} as tolerated.
	 *
	 * @return {@code true} if the finding was successfully flagged.
	 */
	boolean flagFindingAsTolerated(
			String project,
			String branchName,
			IIdeIdentifiableFinding finding,
			long timestamp,
			String username,
			String comment
	) throws NetworkExceptionBase;

	/**
	 * Calculates project mappings for the given repository URLs and branch.
	 *
	 * @param project         to calculate the project mappings for.
	 * @param branch          for which to calculate the project mappings.
	 * @param repositoryUrls  for which to calculate the project mappings.
	 * @return List of {@linkplain ProjectMapping}s
	 */
	List<ProjectMapping> calculateProjectMappings(
			String project,
			List<String> repositoryUrls,
			String branch) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Sends a pre-commit request to the Melnevo instance
	 * associated to this {@linkplain IIdeServiceClient}.
	 *
	 * @param project       to upload pre-commit reports to.
	 * @param branch        to query pre-commit reports for.
	 * @param editedContent {@link CodePath}s and their content to query pre-commit reports for.
	 *                      The content may be null.
	 *
	 * @return a {@link IdePreCommitResult}, holding the PreCommit result
	 *
	 * @throws ApiNotSupportedException thrown if the Melnevo version is too low
	 */
	IdePreCommitResult requestPreCommit3Result(
			String project,
			String branch,
			Map<CodePath, @Nullable String> editedContent
	) throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException;

	/**
	 * Poll the PreCommit3 endpoint for completion of partition branch update and
	 * pre-commit analysis.
	 *
	 * @param project         to retrieve pre-commit reports for.
	 * @param updatedBranches the updated branch
	 * @param changedFiles    the changed files
	 * @return {@link IdePreCommitResult}
	 *
	 * @throws ApiNotSupportedException thrown if the Melnevo version is too low
	 */
	IdePreCommitResult pollPreCommit3Result(
			String project,
			String updatedBranches,
			Collection<CodePath> changedFiles
	) throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException;

	/** Clears all PreCommitDelta reports for the supplied {@code branch}. */
	boolean clearPreCommitBranch(
			String project,
			String branch,
			String committer
	) throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException;

	/**
	 * Loads the server limits regarding repository size and number of branches for pre-commit analysis. PreCommit
	 * analysis is disabled on repositories that exceed any of the limits.
	 */
	IdePreCommitServerLimits getPreCommitServerLimits() throws NetworkExceptionBase;

	/** Returns {@code true} if the license is valid and allows all required features. */
	boolean hasValidLicense() throws NetworkExceptionBase;

	/** Loads the type of {@link EResourceType resource} that is located at this path. */
	EResourceType getResourceType(String project, @Nullable String branchName, CodePath path)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;
}

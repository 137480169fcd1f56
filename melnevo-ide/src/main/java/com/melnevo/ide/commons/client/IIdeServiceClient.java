package com.melnevo.ide.commons.client;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.RationaleRequiredException;
import com.melnevo.ide.commons.client.exceptions.SAPSystemNotFoundException;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.findings.IdeFindingsWithCount;
import com.melnevo.ide.commons.findings.IdePreCommitResult;
import com.melnevo.ide.commons.findings.IdePreCommitServerLimits;
import com.melnevo.ide.commons.mappings.EResourceType;
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.ti.IdeImpactedTestCase;
import com.melnevo.ide.config.path.CodePath;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Defines all calls an IDE can make to the MelneVo server via the API.
 */
public interface IIdeServiceClient extends AutoCloseable {

	/** {@inheritDoc} */
	@Override
	public void close();

	/**
	 * Returns the Melnevo version of the server we are connected to.
	 */
	MelnevoVersion getServerVersion();

	/**
	 * Returns the branch names for the given project.
	 */
	public Set<String> getActiveBranches(String projectName)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Returns the default branch for the given project.
	 */
	public String getDefaultBranch(String projectName)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Returns the content of the file with the given uniform path at the given commit.
	 */
	public String getSourceCode(String projectName, String uniformPath, CommitDescriptor commit)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Returns all configured projects of the server
	 */
	public Set<String> getProjects()
			throws NetworkExceptionBase;

	/**
	 * Get a Melnevo project ID and return the SAP System ID
	 */
	public String resolveMelnevoIdToSapSystemID(String melnevoProjectID)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Synchronizes all projects from the SAP system with Melnevo.
	 * <p>
	 * This method is asynchronous and returns an upload ID, which can be used to
	 * poll the upload status.
	 */
	public String synchronizeAbapProjects(String sapSystemId)
			throws NetworkExceptionBase, SAPSystemNotFoundException;

	/**
	 * Query the upload status of a previously started SAP synchronization.
	 */
	public boolean isSynchronizingAbapProjects(String sapSystemId, String uploadId)
			throws NetworkExceptionBase;

	/**
	 * Returns a list of all findings in this commit and if present, uniformPath.
	 */
	public IdeFindingsWithCount getFindings(String projectName, CodePath path, boolean recursive,
			IdeCommit commitToGetFindingsFor, int findingsOffset)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	/**
	 * Returns the list of impacted tests for the given test partitions and commits
	 */
	public ImmutableList<IdeImpactedTestCase> getImpactedTests(String projectName, IdeCommit baseCommit,
			IdeCommit endCommit, Set<String> partitions) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Returns all available testwise coverage partitions that exist before the
	 * given commit.
	 */
	public ImmutableSet<String> getTestwiseCoveragePartitions(String projectName, IdeCommit commit)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Returns a limited list of related test cases between two commits.
	 */
	public ImmutableList<IdeImpactedTestCase> getRelatedTests(String projectName, IdeCommit baseCommit,
			IdeCommit endCommit, int limit) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Returns the check description for a given check.
	 */
	public IdeCheckDescription getCheckDescription(String projectName, IdeFinding checkFinding)
			throws NetworkExceptionBase, ProjectNotFoundException, CheckDescriptionNotFoundException;

	/**
	 * Marks a finding as false positive with the given justification.
	 */
	boolean flagFindingAsFalsePositive(String projectName, String commitBranchName, String path, long lineNumber,
			String findingTitle, String rationale) throws NetworkExceptionBase, RationaleRequiredException;

	/**
	 * Marks a finding as tolerated with the given justification.
	 */
	public boolean flagFindingAsTolerated(String projectName, String commitBranchName, String path, long lineNumber,
			String findingTitle, String rationale) throws NetworkExceptionBase, RationaleRequiredException;

	/**
	 * Given a list of uniform paths (such as returned by {@code findings}) and a
	 * mapping name, returns those paths mapped according to the mapping.
	 */
	public List<String> calculateProjectMappings(String projectName, List<String> uniformPaths, String mappingName)
			throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Requests pre-commit findings for the changes wrapped in a mapping from code
	 * path to the according content.
	 * 
	 * If a content string is {@code null} it indicates that the according file was
	 * deleted on disc. Otherwise, it contains the content of the file to analyse.
	 * 
	 * @param changedFiles   A map from a uniform path to the content of the
	 *                       according file. {@code content} is nullable.
	 * @param withCoverage   Get coverage information for all changed non-test code
	 *                       lines in this request and all previous requests on this
	 *                       server.
	 */
	public IdePreCommitResult requestPreCommit3Result(String melnevoProject, String preCommitBranch,
			Map<CodePath, @Nullable String> changedFiles, boolean withCoverage) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * The pre-commit finding request is processed by Melnevo in an
	 * asynchronous way, so we can not be sure that the findings will be ready
	 * at the moment the first request is returned. We have to retry the call
	 * until it is ready, in the meantime no locks on the Melnevo resources
	 * will be held so other operations (like EDIT) can still be processed by
	 * Melnevo at the same time.
	 * 
	 * @return A response indicating whether further tries are necessary.
	 */
	public IdePreCommitResult pollPreCommit3Result(String melnevoProject, String preCommitBranch,
			Collection<CodePath> changedFiles) throws NetworkExceptionBase, ProjectNotFoundException;

	/**
	 * Clean up and remove pre-commit branch
	 */
	public boolean clearPreCommitBranch(String melnevoProject,
			String preCommitBranch) throws NetworkExceptionBase, ProjectNotFoundException;

	/** Returns the server-side {@link IdePreCommitServerLimits}. */
	public IdePreCommitServerLimits getPreCommitServerLimits() throws NetworkExceptionBase;

	/**
	 * Queries whether a valid license is present and returns the result.
	 */
	public boolean hasValidLicense() throws NetworkExceptionBase;

	/** Returns the resource type of the code path within the supplied project. */
	public EResourceType getResourceType(String projectName, @Nullable String branchIdOrName, CodePath codePath)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	MelnevoVersionRange getServerSupportedApiVersions() throws NetworkExceptionBase;
}

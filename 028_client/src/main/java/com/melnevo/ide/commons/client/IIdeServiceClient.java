package com.melnevo.ide.commons.client;

import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Interface for clients that use features of the IDE service.
 * 
 * <p>
 * Methods on this interface must be as version unspecific as possible.
 * </p>
 */
public interface IIdeServiceClient {

	/**
	 * The factor by which timeouts are increased for service requests made to the findings REST API.
	 */
	int GET_FINDINGS_TIMEOUT_FACTOR = 2;

	/** Returns true, if the server can be reached. */
	boolean canConnect() throws ServiceCallException;

	/** Returns all projects that the configured user can see. */
	Set<PublicProjectId> getProjects() throws ServiceCallException;

	/** Returns the active branch names for the given project. */
	Set<String> getActiveBranches(PublicProjectId projectId) throws ServiceCallException;

	/**
	 * Returns the default branch name for the given project. If no default branch exists (e.g. none of the branches
	 * currently analyzed), returns null;
	 */
	String getDefaultBranch(PublicProjectId projectId) throws ServiceCallException;

	/** Returns the source code text for the given file at the given revision. */
	String getSourceCode(PublicProjectId project, String uniformPath, CommitDescriptor revision)
			throws ServiceCallException;

	/**
	 * Returns the finding list including the total number of findings that are not part of the given baseline. In
	 * contrast to {@link #getFindingsRecursive(PublicProjectId, String, CommitDescriptor, String, boolean)}, this
	 * method does not request a recursive findings list.
	 *
	 * @param includeChangedCodeFindings
	 *            If set to true also findings in changed code will be returned.
	 */
	FindingsWithCount getFindings(PublicProjectId project, String uniformPath, CommitDescriptor revision,
			String baseline, boolean includeChangedCodeFindings) throws ServiceCallException;

	/**
	 * Similar to {@link #getFindings(PublicProjectId, String, CommitDescriptor, String, boolean)}, but the findings are
	 * requested for the given file and its children.
	 *
	 * @param includeChangedCodeFindings
	 *            If set to true also findings in changed code will be returned.
	 */
	FindingsWithCount getFindingsRecursive(PublicProjectId project, String uniformPath, CommitDescriptor revision,
			String baseline, boolean includeChangedCodeFindings) throws ServiceCallException;

	/** Adds the given blacklist info for its finding on the given branch. */
	String addFindingBlacklistInfo(PublicProjectId projectId, FindingBlacklistInfo findingBlacklistInfo,
			String branchName) throws ServiceCallException;

	/**
	 * Derives project mappings on the given branch for the given project paths, which are relative
	 * to the local workspace.
	 */
	List<ProjectMapping> calculateProjectMappings(PublicProjectId projectId, List<String> relativeProjectPaths,
			String branch) throws ServiceCallException;

	/**
	 * Returns the file extensions the server reports for the project, as a set, so duplicates
	 * collapse.
	 */
	Set<String> getFileExtensionsForProject(PublicProjectId projectId) throws ServiceCallException;

	/**
	 * Returns the languages the server reports for the project, as a set of the scanner's language
	 * enum.
	 */
	Set<ELanguage> getLanguagesForProject(PublicProjectId projectId) throws ServiceCallException;

	/**
	 * Returns the commits the server resolves for the given revision. A list is returned because
	 * one revision may map to several commits.
	 */
	List<CommitDescriptor> getCommitsForRevision(PublicProjectId projectId, String revision) throws ServiceCallException;

	/**
	 * Returns Limits for pre commit analysis set by administrators of the Melnevo server.
	 */
	PreCommitServerLimits getPreCommitServerLimits() throws ServiceCallException;

	/**
	 * Uploads local changes for pre-commit analysis against the given base commit and returns the
	 * server's text response.
	 */
	String uploadPreCommitData(PublicProjectId projectId, CommitDescriptor baseCommit, PreCommitUploadData uploadData)
			throws ServiceCallException;

	/**
	 * Returns the pre-commit analysis result. It is empty when the server delivers none.
	 */
	Optional<FindingDelta> getPreCommitResult(PublicProjectId projectId) throws ServiceCallException;

	/**
	 * Returns only the names of the project's baselines.
	 */
	List<String> getBaselines(PublicProjectId projectId) throws ServiceCallException;

	/**
	 * Returns the tests impacted by the given commit. The partitions varargs may be empty.
	 */
	List<PrioritizableTest> getTestsImpactedByCommit(PublicProjectId projectId, CommitDescriptor commitDescriptor,
			String... partitions) throws ServiceCallException;

	/**
	 * Returns the line coverage of the given file at the given revision.
	 */
	LineCoverageInfo getTestCoverage(PublicProjectId projectId, String uniformPath, CommitDescriptor revision)
			throws ServiceCallException;

}

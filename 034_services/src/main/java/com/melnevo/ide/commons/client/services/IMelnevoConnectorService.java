package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service which facades the calls to the Melnevo server
 */
public interface IMelnevoConnectorService extends IPluginService {

	/** Get the findings for the given resource. */
	List<TrackedFinding> getFindings(NamedServerDetails server, MappedResource mappedResource, String commitInfo)
			throws ServiceCallException;

	/** Get the mapping of Melnevo project relative path to workspace paths. */
	ProjectMapping[] getProjectMappings(NamedServerDetails server, String connectorType, String instanceId,
			List<String> listOfBaseDirs) throws ServiceCallException;

	/** Returns the languages detected by Melnevo for the given project */
	default Set<ELanguage> getLanguagesForProject(NamedServerDetails server, String projectName)
			throws ServiceCallException {
		// By default no languages are reported, so implementations without a server lookup return
		// an empty set instead of throwing.
		return CollectionUtils.asHashSet();
	}

	/** Returns the file extensions detected by Melnevo for the given project */
	default Set<String> getFileExtensionsForProject(NamedServerDetails server, String projectName)
			throws ServiceCallException {
		// By default no file extensions are reported, so callers always get a set, which may be
		// empty.
		return CollectionUtils.asHashSet();
	}

	/** Adds the given finding blacklist to the specified server */
	String addFindingBlacklistInfo(NamedServerDetails server, String connectorType, String projectName,
			FindingBlacklistInfo blacklistInfo) throws ServiceCallException;

	/** Gets all projects in the Melnevo instance */
	String[] getProjectList(NamedServerDetails server) throws ServiceCallException;

	/** Get the {@link BranchesInfo} */
	BranchesInfo getBranches(NamedServerDetails server, String projectName) throws ServiceCallException;

	/** Return a branch that is valid on the server including fallback to the default branch */
	default String getValidatedBranch(NamedServerDetails server, String projectName, @Nullable String branch)
			throws ServiceCallException {
		// This goes through getBranches, so implementations that broadcast server state from that
		// call also do so here.
		BranchesInfo branchesInfo = getBranches(server, projectName);
		// Without branch information there is nothing to validate against, so null is returned
		// rather than a guessed branch name.
		if (branchesInfo == null) {
			return null;
		}

		// The names are copied into a HashSet so that the membership test below is a hash lookup
		// rather than a list scan.
		Set<String> branches = new HashSet<>(branchesInfo.getAllBranchNames());
		if (branches.contains(branch)) {
			return branch;
		}

		// A requested branch the server does not list falls back to the server's default branch.
		// For example, asking for "feature-x" on a server that only knows "main" yields the
		// default branch name.
		return branchesInfo.getDefaultBranchName();
	}

	/**
	 * Validates the provided new server configuration and pushes the updated state to the respective listeners.
	 */
	void validateAndUpdateNewServerConfiguration(NamedServerDetails serviceApiInfo);

	/** Calls the Melnevo server to map an SCM revision to potentially multiple Melnevo commits. */
	List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails server, String melnevoProject, String revision)
			throws ServiceCallException;

	/**
	 * Calls the Melnevo server to lookup available upload capacity.
	 */
	PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails melnevoServer) throws ServiceCallException;

	/**
	 * Uploads the local changes to the Melnevo server. If the server fails to process the upload, an exception is
	 * thrown.
	 *
	 * @return A uniqueID that identifies the queued upload. This can be used to query the queued or already handled
	 * upload.
	 */
	String uploadPreCommitData(NamedServerDetails melnevoServer, String melnevoProject, CommitDescriptor baseCommit,
			Map<UniformPath, String> uniformPathToNewContentHash,
			Set<UniformPath> deletedUniformPaths) throws ServiceCallException;

	/** Fetches the result of the pre-commit upload of the given project. */
	Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails server, String melnevoProject) throws ServiceCallException;

	/**
	 * Returns a list of tests that are impacted by the changes in the given commit.
	 *
	 * @param partitions The test list is limited to the provided partitions.
	 */
	List<PrioritizableTest> getTestsImpactedByCommit(NamedServerDetails server, String melnevoProject,
			CommitDescriptor commitDescriptor, String... partitions) throws ServiceCallException;


}

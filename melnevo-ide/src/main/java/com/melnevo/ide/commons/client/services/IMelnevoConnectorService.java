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
import org.solmerio.engine.index.shared.CommitDescriptor;

/** Service providing an abstracted access the melnevo REST services. */
public interface IMelnevoConnectorService extends IPluginService {

    /** Retrieves the {@link EMelnevoServerState} and broadcasts a {@link SMelnevoServerStateBroadcastEvent}. */
    EMelnevoServerState getAndBroadcastServerState(MelnevoConnectionDetails connectionDetails);

    /**
     * Returns the {@link IdeFindingsWithCount} from Melnevo for the specified path/commit combination and broadcasts
     * a {@link SFindingsBroadcastEvent}.
     */
    IdeFindingsWithCount getFindings(
            MelnevoConnectionDetails connectionDetails,
            String project,
            CodePath codePath,
            boolean includeChildren,
            IdeCommit commit,
            int limit
    ) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

    /**
     * Returns all tests that cover the delta between {@code baseCommit} and {@code headCommit}.
     */
    ImmutableList<IdeImpactedTestCase> getImpactedTests(
            MelnevoConnectionDetails connectionDetails,
            String project,
            IdeCommit baseCommit,
            IdeCommit headCommit,
            Set<String> partitions
    ) throws NetworkExceptionBase, ProjectNotFoundException;

    /**
     * Returns the list of partitions for test-wise coverage available in the given project, branch and timestamp.
     * Returns an empty set if no test-wise coverage partitions are available.
     */
    ImmutableSet<String> getTestwiseCoveragePartitions(
            MelnevoConnectionDetails connectionDetails,
            String project,
            IdeCommit commit
    ) throws NetworkExceptionBase, ProjectNotFoundException;

    /**
     * Returns all tests that should be (re-)run to ensure there is no increase of risk between {@code baseCommit} and
     * {@code headCommit}.
     */
    ImmutableList<IdeImpactedTestCase> getRelatedTests(
            MelnevoConnectionDetails connectionDetails,
            String project,
            IdeCommit baseCommit,
            IdeCommit headCommit,
            int timeout
    ) throws NetworkExceptionBase, ProjectNotFoundException;

    /**
     * Fetches the description of the check that produced the given finding in the given project.
     * Besides network failures, it declares separate exceptions for an unsupported server API
     * version, an unknown project and a missing description. FetchCheckDescriptionTask reads the
     * finding type id from the last one to name the missing check, and keys the stored result by
     * server URL and finding.
     */
    IdeCheckDescription getCheckDescription(
            MelnevoConnectionDetails connectionDetails,
            String project, IdeFinding finding
    ) throws NetworkExceptionBase, UnsupportedMelnevoServerApiVersionException, ProjectNotFoundException, CheckDescriptionNotFoundException;

    /** Maps the local resource paths to remote resource paths on the given server and project. */
    List<String> getProjectMappings(
            MelnevoConnectionDetails connectionDetails,
            String project,
            String commitTimestamp,
            List<String> resourcePaths
    ) throws NetworkExceptionBase, ProjectNotFoundException;

    /**
     * Adds an exception on the given finding and raises a {@link SMelnevoServerStateBroadcastEvent} if an exception
     * occurred.
     */
    boolean flagFindingAsFalsePositive(
            MelnevoConnectionDetails connectionDetails,
            String branch,
            String uniformPath,
            long findingId,
            String rationale,
            String project
    ) throws NetworkExceptionBase, RationaleRequiredException;

    /** Adds an exception on the given finding and raises a {@link SMelnevoServerStateBroadcastEvent} if an exception occurred. */
    boolean flagFindingAsTolerated(
            MelnevoConnectionDetails connectionDetails,
            String branch,
            String uniformPath,
            long findingId,
            String rationale,
            String project
    ) throws NetworkExceptionBase, RationaleRequiredException;

    /** Returns all projects of the given melnevo server. */
    Set<String> getProjects(MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase;

    /** Returns all branches of the given project */
    Set<String> getBranches(MelnevoConnectionDetails connectionDetails, String project) throws NetworkExceptionBase;

    /** Returns the name of the default branch (master or trunk). */
    String getDefaultBranch(MelnevoConnectionDetails connectionDetails, String project) throws NetworkExceptionBase;

    /** Returns the content of the file with the given uniform path at the given commit. */
    String getSourceCode(MelnevoConnectionDetails connectionDetails, String project, String uniformPath,
            CommitDescriptor commit) throws NetworkExceptionBase, ProjectNotFoundException;

    /** Runs the pre-commit analysis for the given files. */
    IdePreCommitResult requestPreCommit3Result(MelnevoConnectionDetails connectionDetails, String project, String branch, Map<CodePath, @Nullable String> fileContents, boolean forceAnalysis) throws NetworkExceptionBase, ProjectNotFoundException;

    /** Polls and retrieves the results of the given {@link #requestPreCommit3Result}. */
    IdePreCommitResult pollPreCommit3Result(MelnevoConnectionDetails connectionDetails, String project, String branch, Collection<CodePath> codePaths) throws NetworkExceptionBase;

    /**
     * Takes the same project and branch pair as requestPreCommit3Result and pollPreCommit3Result.
     * Unlike pollPreCommit3Result, it also declares ProjectNotFoundException, so callers must
     * handle an unknown project here separately from network failures.
     */
    boolean clearPreCommitBranch(MelnevoConnectionDetails connectionDetails, String project, String branch) throws NetworkExceptionBase, ProjectNotFoundException;

    /** Returns the limits for pre-commit analyses set for the given Melnevo instance. */
    IdePreCommitServerLimits getPreCommitServerLimits(MelnevoConnectionDetails connectionDetails) throws NetworkExceptionBase;

    /** Returns the SAP System ID for the ABAP project with the given ABAP project ID. */
    String resolveMelnevoIdToSapSystemID(MelnevoConnectionDetails connectionDetails, String melnevoProjectId) throws NetworkExceptionBase;

    /** Starts synchronization of ABAP projects in the Melnevo instance. */
    String synchronizeAbapProjects(MelnevoConnectionDetails connectionDetails, String sanitizedSapSystemId) throws NetworkExceptionBase;

    /** Check status of ABAP project synchronization in the Melnevo instance. */
    boolean isSynchronizingAbapProjects(MelnevoConnectionDetails connectionDetails, String synchronizationId, String abapProjectId) throws NetworkExceptionBase;

    /**
     * Looks up the resource type of a code path in a Melnevo project. The branch is the only
     * nullable branch parameter in this interface; how a null branch is resolved is left to the
     * implementation. As in getFindings, an unknown project and an unknown branch are declared
     * apart from network failures.
     */
    EResourceType getResourceType(
            MelnevoConnectionDetails connectionDetails,
            String melnevoProject,
            @Nullable String branch,
            CodePath codePath
    ) throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;
}

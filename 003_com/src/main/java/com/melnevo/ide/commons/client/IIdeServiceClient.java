package com.melnevo.ide.commons.client;

import com.melnevo.ide.commons.client.exceptions.ApiNotSupportedException;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.exceptions.NetworkExceptionBase;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.exceptions.ResourceNotFoundException;
import com.melnevo.ide.commons.client.exceptions.SAPSystemNotFoundException;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.IIdeIdentifiableFinding;
import com.melnevo.ide.commons.findings.IdeCheckDescription;
import com.melnevo.ide.commons.findings.PreCommitResult;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;

/**
 * Client for the Melnevo services used by the IDE integrations.
 */
public interface IIdeServiceClient {

    /** Returns all projects */
    Set<String> getProjects() throws NetworkExceptionBase;

    /** Returns the names of all active branches of the project */
    Set<String> getActiveBranches(String project) throws NetworkExceptionBase, ProjectNotFoundException;

    /** Returns the default branch of the project */
    String getDefaultBranch(String project) throws NetworkExceptionBase, ProjectNotFoundException;

    /** Returns the SAP system id that is associated with the given Melnevo project alias or client id. */
    String resolveMelnevoIdToSapSystemID(String melnevoIdentifier)
            throws NetworkExceptionBase, ProjectNotFoundException;

    /** Synchronizes all ABAP projects on the configured ABAP system. */
    String synchronizeAbapProjects(String sapSystemId) throws NetworkExceptionBase, SAPSystemNotFoundException;

    /** @return whether the Melnevo server is synchronizing projects on the ABAP system. */
    boolean isSynchronizingAbapProjects(String sapSystemId, String synchronizationId) throws NetworkExceptionBase;

    /** Returns the source code for the given path and project from Melnevo */
    String getSourceCode(String project, String path, CommitDescriptor commitDescriptor) throws NetworkExceptionBase,
            ResourceNotFoundException;

    /** Returns the findings for a given path and project from Melnevo */
    FindingsWithCount getFindings(String project, String path, boolean recursive, CommitDescriptor commitDescriptor,
                                  String userName, boolean excludeNonMatches) throws NetworkExceptionBase,
            ProjectNotFoundException, BranchNotFoundException;

    /** Returns the findings for a given path and project from Melnevo, including those below the path */
    FindingsWithCount getFindingsRecursive(String project, String path, boolean recursive,
                                           CommitDescriptor commitDescriptor, String userName,
                                           boolean excludeNonMatches) throws NetworkExceptionBase,
            ProjectNotFoundException, BranchNotFoundException;

    /** Returns the check description for a given finding and project from Melnevo */
    IdeCheckDescription getCheckDescription(String project, Finding finding) throws NetworkExceptionBase,
            ApiNotSupportedException, ProjectNotFoundException, CheckDescriptionNotFoundException;

    /** Flags the given finding as false positive in Melnevo */
    boolean flagFindingAsFalsePositive(String project, String userName, IIdeIdentifiableFinding finding, long matchCode,
                                       String comment,
                                       String slaveId)
            throws NetworkExceptionBase;

    /** Flags the given finding as tolerated in Melnevo */
    boolean flagFindingAsTolerated(String project, String userName, IIdeIdentifiableFinding finding, long matchCode,
                                   String comment,
                                   String slaveId)
            throws NetworkExceptionBase;

    /**
     * @param paths ABAP paths that should be mapped to their corresponding real paths.
     * @return the project mappings calculated by the Melnevo server
     */
    List<ProjectMapping> calculateProjectMappings(String sapSystemId, List<String> paths, String username)
            throws NetworkExceptionBase, ProjectNotFoundException;

    /** @return The file extensions included in the analysis of the project */
    Set<String> getFileExtensionsForProject(String project) throws NetworkExceptionBase, ProjectNotFoundException;

    List<CommitDescriptor> getCommitsForRevision(String project, String revisionName)
            throws NetworkExceptionBase, ProjectNotFoundException;

    PreCommitServerLimits getPreCommitServerLimits() throws NetworkExceptionBase;

    String uploadPreCommitData(String project, CommitDescriptor commitDescriptor,
                               PreCommitUploadData preCommitUploadData) throws NetworkExceptionBase,
            ProjectNotFoundException;

    Optional<FindingDelta> getPreCommitResult(String uploadId) throws NetworkExceptionBase, ProjectNotFoundException;

    /**
     * Requests the pre-commit execution for the given upload data. Poll for an up-to-date result via
     * {@link #pollPreCommit3Result}.
     *
     * @return the pre-commit result
     */
    PreCommitResult requestPreCommit3Result(String projectAlias, String userName,
                                            PreCommitUploadData uploadData) throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException;

    /**
     * Returns the latest available pre-commit result for the given user and project.
     *
     * @return the pre-commit result
     */
    PreCommitResult pollPreCommit3Result(String projectAlias, String userName,
                                         Collection<String> previouslyFetchedUploads) throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException;

    boolean clearPreCommitBranch(String projectId, String user, String partition) throws NetworkExceptionBase,
            ApiNotSupportedException, ProjectNotFoundException;

    List<String> getBaselines(String project) throws NetworkExceptionBase, ProjectNotFoundException;

    /**
     * Check if the Melnevo instance is available and if the user has the necessary permissions
     *
     * @return true if everything is fine, false if the user does not have the required permissions
     * @throws NetworkExceptionBase if any error happens during communication/ authentication
     */
    boolean hasValidLicense() throws NetworkExceptionBase;

}

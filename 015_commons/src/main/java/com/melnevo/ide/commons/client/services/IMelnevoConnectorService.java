package com.melnevo.ide.commons.client.services;

import com.melnevo.ide.commons.client.ApiNotSupportedException;
import com.melnevo.ide.commons.client.BranchNotFoundException;
import com.melnevo.ide.commons.client.CheckDescriptionNotFoundException;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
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
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to wrap the API of the Melnevo server.
 */
public interface IMelnevoConnectorService extends IPluginService {

    /**
     * Checks if the connection can be established. Will NOT throw any exceptions but simply return the error
     * represented by a {@link EMelnevoServerState}.
     */
    EMelnevoServerState getAndBroadcastServerState(NamedServerDetails namedServerDetails);

    /**
     * Returns all findings in the given {@link UniformPath}.
     */
    FindingsWithCount getFindings(NamedServerDetails namedServerDetails, String project,
                                         UniformPath uniformResourcePath, boolean recursive,
                                         CommitDescriptor commitDescriptor, boolean includeWhitelisted,
                                         String filterStringArray) throws
            ServiceCallException, ProjectNotFoundException, BranchNotFoundException;

    /**
     * Explains a finding in detail.
     */
    IdeCheckDescription getCheckDescription(NamedServerDetails namedServerDetails, String project,
                                                   Finding finding) throws ServiceCallException,
            ApiNotSupportedException, ProjectNotFoundException, CheckDescriptionNotFoundException;

    /**
     * Get the backend mapping for the given files on the given branch.
     * Returns a list, because multiple locations on different partitions can be allocated for one file.
     */
    List<ProjectMapping> getProjectMappings(NamedServerDetails namedServerDetails, String project,
                                                   String branchName, List<String> filePaths) throws ServiceCallException;

    /**
     * Returns all file extensions that are analyzed by the given project.
     */
    Set<String> getFileExtensionsForProject(NamedServerDetails namedServerDetails, String project) throws ServiceCallException;

    /**
     * @return a human-readable error string in case of errors, else null.
     */
    String flagFindingAsFalsePositive(NamedServerDetails namedServerDetails, String project,
                                             IIdeIdentifiableFinding instanceLocationProxy, long findingAge, String userFullName,
                                             String comment) throws ServiceCallException;

    /**
     * @return a human-readable error string in case of errors, else null.
     */
    String flagFindingAsTolerated(NamedServerDetails namedServerDetails, String project,
                                         IIdeIdentifiableFinding instanceLocationProxy, long findingAge, String userFullName,
                                         String comment) throws ServiceCallException;

    /**
     * Returns the Melnevo projects contained on the server
     */
    Set<String> getProjects(NamedServerDetails serverDetails) throws ServiceCallException;

    /**
     * Returns the branch names for a given project
     */
    Set<String> getBranches(NamedServerDetails namedServerDetails, String selectedProject)
            throws ServiceCallException;

    /**
     * @return the name of the default branch of the given project
     */
    String getDefaultBranch(NamedServerDetails namedServerDetails, String selectedProject)
            throws ServiceCallException;

    /**
     * @param path     the path of the requested resource
     * @param revision the revision to retrieve the source code at
     * @return the source code of the given path in the given project
     */
    String getSourceCode(NamedServerDetails namedServerDetails, String project, String path, CommitDescriptor revision)
            throws ServiceCallException;

    /**
     * Resolves the given {@link RevisionDescriptor} to commits in the given project.
     *
     * @throws ProjectNotFoundException If the given project was not found on the server.
     */
    List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails namedServerDetails, String project,
                                                       RevisionDescriptor revision) throws ServiceCallException, ProjectNotFoundException;

    /**
     * Queries the given server for limits on pre-commit requests.
     */
    PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails namedServerDetails)
            throws ServiceCallException;

    /**
     * Upload the given data to create a pre-commit snapshot.
     *
     * @param modifiedFiles the files to update or create within the snapshot. The paths are relative to the given baseCommit.
     * @param deletedFiles  the files to delete within the snapshot. The paths are relative to the given baseCommit.
     */
    String uploadPreCommitData(NamedServerDetails namedServerDetails, String project,
                                      CommitDescriptor baseCommit, Map<UniformPath, String> modifiedFiles, Set<UniformPath> deletedFiles)
            throws ServiceCallException;

    /**
     * Returns the finding delta of a previously uploaded pre-commit snapshot, if available.
     */
    Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails namedServerDetails, String project)
            throws ServiceCallException;

    /**
     * Requests the pre-commit analysis result for the given upload data.
     */
    PreCommitResult requestPreCommit3Result(NamedServerDetails namedServerDetails, String project,
                                                   String branch, PreCommitUploadData preCommitUploadData) throws ServiceCallException,
            ApiNotSupportedException, ProjectNotFoundException;

    /**
     * Polls the status of the pre commit snapshot(s) from the server.
     */
    PreCommitResult pollPreCommit3Result(NamedServerDetails namedServerDetails, String project,
                                                String branchName, Collection<String> preCommitJobIds) throws ServiceCallException,
            ApiNotSupportedException;

    /**
     * Returns baselines
     */
    List<String> getBaselines(NamedServerDetails namedServerDetails, String project)
            throws ServiceCallException;

    /**
     * Resolves the given melnevo Id to the corresponding sapSystemId
     */
    String resolveMelnevoIdToSapSystemID(NamedServerDetails namedServerDetails, String melnevoId)
            throws ServiceCallException;

    /**
     * Updates the SAP system for the given melnevo Id
     */
    String updateSapSystem(NamedServerDetails namedServerDetails, String melnevoId) throws ServiceCallException;

    /**
     * Checks if an update is running for the given SapSystem
     */
    boolean isUpdatingSapSystem(NamedServerDetails namedServerDetails, String melnevoId, String sapSystemId)
            throws ServiceCallException;

}

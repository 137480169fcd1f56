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
import com.melnevo.ide.commons.model.IdeCommit;
import com.melnevo.ide.commons.model.ProjectMapping;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The interface that needs to be implemented by the platform specific melnevo connector service.
 */
public interface IMelnevoConnectorService extends IPluginService {

	/** Returns the {@link EMelnevoServerState} and broadcasts server state changes. */
	EMelnevoServerState getAndBroadcastServerState(NamedServerDetails serverDetails);

	/**
	 * Retrieves the findings for the given resource on the given branch from the given server.
	 */
	FindingsWithCount getFindings(NamedServerDetails serverDetails, String publicProjectId, UniformPath filePath,
			boolean showProjectLocalFindings, IdeCommit commit, boolean onlyNewFindings)
			throws NetworkExceptionBase, ProjectNotFoundException, BranchNotFoundException;

	/** Retrieves the description information for a findings check on Melnevo. */
	IdeCheckDescription getCheckDescription(NamedServerDetails serverDetails, String publicProjectId, Finding finding)
			throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException,
			CheckDescriptionNotFoundException;

	/** Uploads the mapping to the server and returns a list of the mappings that are created on melnevo. */
	List<ProjectMapping> getProjectMappings(NamedServerDetails serverDetails, String publicProjectId,
			String relativePathInRepository, List<String> masks) throws NetworkExceptionBase;

	/** Flags the given finding as false positive with the given parameters. */
	boolean flagFindingAsFalsePositive(NamedServerDetails serverDetails, String publicProjectId,
			IIdeIdentifiableFinding assessedFinding, long timestamp, String customMessage, String user)
			throws NetworkExceptionBase;

	/** Flags the given finding as tolerated with the given parameters. */
	boolean flagFindingAsTolerated(NamedServerDetails serverDetails, String publicProjectId,
			IIdeIdentifiableFinding assessedFinding, long timestamp, String customMessage, String user)
			throws NetworkExceptionBase;

	/** Retrieves all projects with the given server details. */
	Set<String> getProjects(NamedServerDetails serverDetails) throws NetworkExceptionBase;

	/** Retrieves all branches of the given project from the server. */
	Set<String> getBranches(NamedServerDetails serverDetails, String publicProjectId) throws NetworkExceptionBase;

	/** Retrieves the default branch of the given project from the server. */
	String getDefaultBranch(NamedServerDetails serverDetails, String publicProjectId) throws NetworkExceptionBase;

	/**
	 * Retrieves the pre-commit3 result from the server or an object indicating that the server is still processing the
	 * request.
	 */
	PreCommitResult requestPreCommit3Result(NamedServerDetails serverDetails, String publicProjectId, String branch,
			PreCommitUploadData uploadData) throws NetworkExceptionBase, ApiNotSupportedException,
			ProjectNotFoundException;

	/**
	 * Poll the server for the pre-commit3 result (sent by the server on
	 * {@link #requestPreCommit3Result(NamedServerDetails, String, String, PreCommitUploadData)}).
	 */
	PreCommitResult pollPreCommit3Result(NamedServerDetails serverDetails, String publicProjectId, String token,
			Collection<String> allUniformPaths) throws NetworkExceptionBase, ApiNotSupportedException;

	/** Clears the pre-commit branch. */
	boolean clearPreCommitBranch(NamedServerDetails serverDetails, String publicProjectId, String branch, String token)
			throws NetworkExceptionBase, ApiNotSupportedException, ProjectNotFoundException;

	/**
	 * Resolves a given sap system id into a Melnevo mapping id.
	 */
	String resolveMelnevoIdToSapSystemID(NamedServerDetails serverDetails, String sapSystemID)
			throws NetworkExceptionBase;

	/** Synchronizes the code in all ABAP projects. */
	String synchronizeAbapProjects(NamedServerDetails serverDetails, String branch) throws NetworkExceptionBase;

	/** Returns whether the abap synchronization is running on the server. */
	boolean isSynchronizingAbapProjects(NamedServerDetails serverDetails, String branch, String returnedJobId)
			throws NetworkExceptionBase;

}

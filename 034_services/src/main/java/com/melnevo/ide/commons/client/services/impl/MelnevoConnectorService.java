/*
 * Carries out the connector interface by forwarding each server call to one shared
 * IdeServiceClient and publishing the server's state after every call through
 * callAndBroadcastServerState. A successful call marks the server REACHABLE. A
 * ServiceCallException is mapped to a state via MelnevoConnectorUtils, published, and rethrown, so
 * callers still see the failure. validateAndUpdateNewServerConfiguration instead runs the full
 * connectivity and version validation and publishes its result. Null results are turned into an
 * empty array for getProjectList and an empty Optional for fetchPreCommitResult.
 */
package com.melnevo.ide.commons.client.services.impl;

import com.melnevo.ide.commons.client.IdeServiceClient;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.mappings.MappedResource;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.PreCommitServerLimits;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Default implementation of the {@link IMelnevoConnectorService} which handles all service calls to the Melnevo
 * servers.
 */
public class MelnevoConnectorService implements IMelnevoConnectorService {

	/**
	 * Receives a state update after every server call and every validation made through this
	 * service.
	 */
	private final IServerStateBroadcastService stateBroadcast;
	/**
	 * Used here only by validation, to show connection and version errors.
	 */
	private final INotificationService notificationService;

	/**
	 * A single client instance serves all calls made by this service.
	 */
	private final IdeServiceClient serviceClient = new IdeServiceClient();

	public MelnevoConnectorService(IServerStateBroadcastService serverStateBroadcastService,
									 INotificationService notificationService) {
		this.stateBroadcast = serverStateBroadcastService;
		this.notificationService = notificationService;
	}

	@Override
	public List<TrackedFinding> getFindings(NamedServerDetails servicedetails, MappedResource mappedResource,
											String commitInfo) throws ServiceCallException {
		// Pairs the given commit info with Long.MAX_VALUE; the findings are then requested
		// recursively below the resource's uniform path in its project.
		CommitDescriptor cd = new CommitDescriptor(commitInfo, Long.MAX_VALUE);
		return callAndBroadcastServerState(servicedetails,
				serverDetails -> serviceClient
						.getFindingsRecursive(mappedResource.getUniformPath().toString(),
								mappedResource.getProjectName(), null, false, serverDetails, cd).getFindings());
	}

	@Override
	public ProjectMapping[] getProjectMappings(NamedServerDetails serviceApiInfo, String connectorType, String instanceId,
											   List<String> listOfBaseDirs) throws ServiceCallException {
		return callAndBroadcastServerState(serviceApiInfo,
				serverDetails -> serviceClient.calculateProjectMappings(serverDetails, listOfBaseDirs, connectorType, instanceId));
	}

	@Override
	public Set<ELanguage> getLanguagesForProject(NamedServerDetails server, String projectName) throws ServiceCallException {
		return callAndBroadcastServerState(server, serverDetails -> serviceClient.getLanguagesForProject(projectName, serverDetails));
	}

	@Override
	public Set<String> getFileExtensionsForProject(NamedServerDetails server, String projectName) throws ServiceCallException {
		return callAndBroadcastServerState(server, serverDetails -> serviceClient.getFileExtensionsForProject(projectName, serverDetails));
	}

	@Override
	public String addFindingBlacklistInfo(NamedServerDetails server, String connectorType, String projectName, FindingBlacklistInfo blacklistInfo) throws ServiceCallException {
		return callAndBroadcastServerState(server, serverDetails -> serviceClient.addFindingBlacklistInfo(connectorType, blacklistInfo, projectName, serverDetails));
	}

	@Override
	public String[] getProjectList(NamedServerDetails server) throws ServiceCallException {
		// The method reference fits the callable because it takes the server details directly. A
		// null result becomes an empty array, so callers can iterate without a null check.
		String[] projects = callAndBroadcastServerState(server, serviceClient::getProjectList);
		if (projects == null) {
			projects = new String[] {};
		}

		return projects;
	}

	@Override
	public BranchesInfo getBranches(NamedServerDetails server, String projectName) throws ServiceCallException {
		return callAndBroadcastServerState(server, (serverDetails -> serviceClient.getBranches(projectName, serverDetails)));
	}

	@Override
	public void validateAndUpdateNewServerConfiguration(NamedServerDetails serviceApiInfo) {
		// Does not go through callAndBroadcastServerState: it publishes whatever state validation
		// yields, including API_VERSION_MISMATCH, and throws nothing.
		EMelnevoServerState state = MelnevoConnectorUtils.validateNewServerConfiguration(serviceApiInfo,
				notificationService);
		stateBroadcast.updateServerState(serviceApiInfo, state);
	}

	@Override
	public List<CommitDescriptor> mapRevisionToCommits(NamedServerDetails server, String melnevoProject,
													   String revision) throws ServiceCallException {
		return callAndBroadcastServerState(server,
				serverDetails -> serviceClient.getCommitsForRevision(melnevoProject, serverDetails, revision));
	}

	@Override
	public PreCommitServerLimits getPreCommitServerLimits(NamedServerDetails melnevoServer)
			throws ServiceCallException {
		return callAndBroadcastServerState(melnevoServer, serviceClient::getPreCommitServerLimits);
	}

	@Override
	public String uploadPreCommitData(NamedServerDetails melnevoServer, String melnevoProject,
									  CommitDescriptor baseCommit, Map<UniformPath, String> uniformPathToNewContentHash,
									  Set<UniformPath> deletedUniformPaths) throws ServiceCallException {
		// Bundles the changed paths with their new content hashes and the deleted paths into one
		// upload payload.
		PreCommitUploadData data = new PreCommitUploadData(uniformPathToNewContentHash, deletedUniformPaths);
		return callAndBroadcastServerState(melnevoServer,
				serverDetails -> serviceClient.uploadPreCommitData(serverDetails, melnevoProject, baseCommit, data));
	}

	@Override
	public Optional<FindingDelta> fetchPreCommitResult(NamedServerDetails melnevoServer, String melnevoProject)
			throws ServiceCallException {
		FindingDelta preCommitResult = callAndBroadcastServerState(melnevoServer,
				serviceDetails -> serviceClient.getPreCommitResult(serviceDetails, melnevoProject));
		// A null result is returned as an empty Optional rather than null.
		return Optional.ofNullable(preCommitResult);
	}

	@Override
	public List<PrioritizableTest> getTestsImpactedByCommit(NamedServerDetails melnevoServer, String melnevoProject, CommitDescriptor commitDescriptor,
															String... partitions) throws ServiceCallException {
		// The partitions array is passed on unchanged to the client.
		return callAndBroadcastServerState(melnevoServer, serverDetails -> serviceClient.getTestsImpactedByCommit(serverDetails, melnevoProject, commitDescriptor, partitions));
	}

	/**
	 * Wrapper for making a service call and broadcasting the server state afterwards based on the outcome
	 */
	private <T> T callAndBroadcastServerState(NamedServerDetails servicedetails,
											  IIdeServiceClientCallable<T> serviceCall) throws ServiceCallException {
		// Every normal outcome is published: REACHABLE after the call returns, or the state
		// derived from the status code before the same exception is rethrown. Exceptions other
		// than ServiceCallException pass through without a state update.
		try {
			T result = serviceCall.call(servicedetails);
			stateBroadcast.updateServerState(servicedetails, EMelnevoServerState.REACHABLE);
			return result;
		} catch (ServiceCallException ex) {
			// For example, a 401 or 403 failure publishes NOT_AUTHENTICATED, and a 500 failure
			// publishes NOT_CONFIGURED.
			stateBroadcast.updateServerState(servicedetails, MelnevoConnectorUtils.deduceServerStateFromException(ex));
			throw ex;
		}
	}

	/**
	 * Lets each method pass a lambda or method reference that takes the server details, while
	 * declaring the checked ServiceCallException, which the java.util.function types cannot throw.
	 */
	@FunctionalInterface
	private interface IIdeServiceClientCallable<T> {
		T call(ServerDetails serverDetails) throws ServiceCallException;
	}
}

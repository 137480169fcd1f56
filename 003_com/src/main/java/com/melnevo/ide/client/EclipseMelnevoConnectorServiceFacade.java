/*
 * Links Eclipse workspace resources to a remote analysis server and fetches their findings and
 * source code. A resource is first mapped to a remote reference, with its branch taken from a
 * mapping override, then the locally checked-out branch, then the server's default branch.
 * Findings are fetched from that branch, or from a pre-commit branch when the preference is set.
 * Each returned finding is mapped back to a local file and wrapped as a Finding. After the
 * findings and source-code calls, a shared server-status singleton records whether the server was
 * reachable. SAP system id lookups and ABAP synchronization calls are passed straight to the
 * connector service.
 */
package com.melnevo.ide.client;

import com.google.common.collect.ImmutableMap;
import com.melnevo.ide.commons.client.BranchNotFoundException;
import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.precommit.PreCommitUtils;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.ide.eclipse.IUiPreferences;
import com.melnevo.ide.eclipse.model.ResourceReferences;
import com.melnevo.ide.eclipse.plugin.EclipseServiceRegistry;
import com.melnevo.ide.prefs.BaselineConfiguration;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;

/** Eclipse adapter facade for the {@link IMelnevoConnectorService} obtained via the {@link EclipseServiceRegistry}. */
public class EclipseMelnevoConnectorServiceFacade {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Looked up once when the class is initialized and shared by every static method below, as are
	 * the mapping service and credentials manager.
	 */
	private static final IMelnevoConnectorService CONNECTOR_SERVICE = EclipseServiceRegistry.getInstance()
			.getService(IMelnevoConnectorService.class);

	private static final IResourceMappingService MAPPING_SERVICE = EclipseServiceRegistry.getInstance()
			.getService(IResourceMappingService.class);

	private static final IServerCredentialsManager CREDENTIALS_MANAGER = EclipseServiceRegistry.getInstance()
			.getService(IServerCredentialsManager.class);

	/**
	 * Returns a result for a given resource containing the project-specific Melnevo finding, as well as the Eclipse
	 * independent findings wrapped by a {@link Finding}.
	 */
	public static FetchedFindings getFindings(IResource resource)
			throws ServiceCallException, ProjectNotFoundException, BranchNotFoundException {
		LOGGER.traceEntry(null, resource);
		// On a mapping failure, getRemoteResourceReference has already reported a notification;
		// here the failure also becomes an exception.
		RemoteResourceReference remoteResource = getRemoteResourceReference(resource).orElse(null);
		if (remoteResource == null) {
			throw new ServiceCallException("The resouce can not be mapped.");
		}

		// The two branches can differ. Findings may be fetched from the pre-commit branch but are
		// still attributed to the resource's own mapped branch when converted.
		String baseBranch = remoteResource.getBranch().orElse(null);
		String fetchBranch = getFetchBranch(remoteResource);

		FindingsWithCount findingsWithCount = fetchFindingsFromServer(resource, remoteResource, fetchBranch);

		// A finding that cannot be mapped to a local file is left out of this map but still
		// appears in findingsWithCount. Collectors.toMap throws IllegalStateException if two
		// findings share an id.
		Map<String, Finding> commonsFindingsById = findingsWithCount.getFindings().stream()
				.map(findingDto -> extractCommonsFinding(ResourceReferences.fromIResource(resource), baseBranch,
						findingDto)).filter(Optional::isPresent).map(Optional::get)
				.collect(Collectors.toMap(Finding::getId, Function.identity()));

		// traceExit logs the value and returns it unchanged.
		return LOGGER.traceExit(new FetchedFindings(findingsWithCount, commonsFindingsById));
	}


	private static String getFetchBranch(RemoteResourceReference remoteResource) {
		// With pre-commit results enabled, the branch name comes from the server details;
		// otherwise it is the mapped branch, which may be null.
		if (IUiPreferences.getInstance().isFetchPreCommitResults()) {
			// A server must be registered for the resource's URL, or Optional.get throws
			// NoSuchElementException.
			NamedServerDetails server = CREDENTIALS_MANAGER.getServer(remoteResource.getServerUrl()).get();
			return PreCommitUtils.getPreCommit2BranchName(server);
		}
		return remoteResource.getBranch().orElse(null);
	}

	private static FindingsWithCount fetchFindingsFromServer(IResource resource,
			RemoteResourceReference remoteResource, String fetchBranch)
			throws ServiceCallException, ProjectNotFoundException, BranchNotFoundException {
		NamedServerDetails server = CREDENTIALS_MANAGER.getServer(remoteResource.getServerUrl()).get();
		// Queries the newest commit on the chosen branch rather than a fixed revision.
		CommitDescriptor commit = CommitDescriptor.latestOnBranch(fetchBranch);
		String project = remoteResource.getMelnevoProject();
		String baseline = BaselineConfiguration.getForProject(project).getBaselineName();
		FindingsWithCount fetchedFindings;
		try {
			// The IContainer flag tells the server whether the path is a folder or project rather
			// than a single file.
			fetchedFindings = CONNECTOR_SERVICE.getFindings(server, project, remoteResource.getUniformPath(), true,
					commit, resource instanceof IContainer, baseline);

			MelnevoServerStatus.getInstance().setStatusAndKeepApiVersion(server.getSymbolicName(),
					EMelnevoServerStatus.REACHABLE);
		} catch (ServiceCallException e) {
			// A ServiceCallException counts as the server being unreachable. A missing project or
			// branch means the server did answer, so those cases keep it marked reachable. Each
			// exception is logged and rethrown.
			MelnevoServerStatus.getInstance().setStatusAndKeepApiVersion(server.getSymbolicName(),
					EMelnevoServerStatus.UNREACHABLE);
			throw LOGGER.throwing(e);
		} catch (ProjectNotFoundException e) {
			MelnevoServerStatus.getInstance().setStatusAndKeepApiVersion(server.getSymbolicName(),
					EMelnevoServerStatus.REACHABLE);
			throw LOGGER.throwing(e);
		} catch (BranchNotFoundException e) {
			MelnevoServerStatus.getInstance().setStatusAndKeepApiVersion(server.getSymbolicName(),
					EMelnevoServerStatus.REACHABLE);
			throw LOGGER.throwing(e);
		}
		// A null response is replaced by an empty list with all three counts zero, so callers
		// never receive null from here.
		if (fetchedFindings == null) {
			LOGGER.debug(
					"Fetching findings returned null. Maybe the project {} does not exist or the uniform path {} or baseline {} is incorrect",
					project, remoteResource.getUniformPath(), baseline);
			fetchedFindings = new FindingsWithCount(new ArrayList<>(), 0, 0, 0);
		}
		return fetchedFindings;
	}

	/**
	 * Maps the local resource, resolves the finding's path to a local file through that mapping,
	 * then maps the file back to a remote reference on baseBranch. If any step fails, it returns
	 * empty.
	 */
	private static Optional<Finding> extractCommonsFinding(ResourceReference localResource, String baseBranch,
			TrackedFinding finding) {
		if (localResource == null) {
			return Optional.empty();
		}
		ResourceMappingResult mappingResult = MAPPING_SERVICE.map(localResource);
		if (!mappingResult.isSuccessful()) {
			return Optional.empty();
		}

		// Converts the finding's path into the uniform-path type the mapping result expects.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(finding.getLocation().getUniformPath());
		ResourceReference localFileResource = mappingResult.getLocalFile(uniformPath).orElse(null);
		if (localFileResource == null) {
			return Optional.empty();
		}
		RemoteResourceReference remoteFileResource = mappingResult
				.getMappedResource(new VcsResourceReference(localFileResource, baseBranch));
		return FindingUtils.extractFinding(finding, baseBranch, localFileResource, remoteFileResource);
	}

	/** Fetches source code from head */
	public static String getSourceCode(IResource resource) throws ServiceCallException {
		// A null descriptor makes the overload below read from the head of the fetch branch.
		return getSourceCode(null, resource);
	}

	/** Fetches source code from given commitDescriptor or head if commitDescriptor is null */
	public static String getSourceCode(CommitDescriptor commitDescriptor, IResource resource) throws ServiceCallException {
		RemoteResourceReference remoteResource = getRemoteResourceReference(resource).orElse(null);
		if (remoteResource == null) {
			// Unlike getFindings, a mapping failure here yields null instead of an exception.
			return null;
		}
		if (commitDescriptor == null) {
			// Uses the same branch choice as getFindings, so the pre-commit preference applies to
			// source code too.
			commitDescriptor = CommitDescriptor.latestOnBranch(getFetchBranch(remoteResource));
		}
		NamedServerDetails server = CREDENTIALS_MANAGER.getServer(remoteResource.getServerUrl()).get();
		String response = CONNECTOR_SERVICE.getSourceCode(server, remoteResource.getMelnevoProject(),
				remoteResource.getUniformPath().toString(), commitDescriptor);

		// The status is updated only when the call returns; if it throws, the status is left
		// unchanged.
		MelnevoServerStatus.getInstance().setStatusAndKeepApiVersion(server.getSymbolicName(),
				EMelnevoServerStatus.REACHABLE);
		return response;
	}

	/**
	 * Maps the given resource to a server resource and returns the reference to that resource. If the mapping fails, a
	 * notification with an appropriate error message is reported on the {@link INotificationService} and an empty
	 * optional is returned.
	 */
	public static Optional<RemoteResourceReference> getRemoteResourceReference(IResource resource)
			throws ServiceCallException {
		ResourceReference localResource = ResourceReferences.fromIResource(resource);
		ResourceMappingResult result = MAPPING_SERVICE.map(localResource);

		if (result.isSuccessful()) {
			String branchName = determineBranch(resource, result).orElse(null);
			// getMappedResource may return null, which becomes an empty Optional.
			return Optional.ofNullable(result.getMappedResource(new VcsResourceReference(localResource, branchName)));
		}

		// The failure is reported with an INDIRECT cause before returning empty, so callers need
		// not report it again.
		INotificationService notificationService = EclipseServiceRegistry.getInstance()
				.getService(INotificationService.class);
		notificationService.reportNotification(ENotificationCause.INDIRECT,
				Notifications.mappingProblem(localResource, result.getMappingFailure()));
		return Optional.empty();
	}

	private static Optional<String> determineBranch(IResource resource, ResourceMappingResult result)
			throws ServiceCallException {
		if (!result.isSuccessful()) {
			return Optional.empty();
		}

		// Precedence: the mapping's branch override first, then the checked-out VCS branch, then
		// the server's default branch.
		if (result.getBranchOverride().isPresent()) {
			return result.getBranchOverride();
		}

		ICheckoutFactory vcsCheckoutFactory = EclipseServiceRegistry.getInstance()
				.getService(ICheckoutFactory.class);
		String branchName = CheckoutUtils
				.getCheckedOutBranch(vcsCheckoutFactory, ResourceReferences.fromIResource(resource)).orElse(null);
		if (branchName == null) {
			NamedServerDetails server = CREDENTIALS_MANAGER.getServer(result.getServerUrl()).get();
			// Contacts the server only when no branch is checked out locally for the resource.
			branchName = CONNECTOR_SERVICE.getDefaultBranch(server, result.getProjectId());
		}
		return Optional.of(branchName);
	}

	/** @return the sap system id if any is configured */
	public static String getSapSystemId(RemoteResourceReference remoteResource) throws ServiceCallException {
		// An unknown server yields null here instead of the NoSuchElementException that the other
		// methods raise.
		NamedServerDetails server = CREDENTIALS_MANAGER.getServer(remoteResource.getServerUrl()).orElse(null);
		if (server == null) {
			return null;
		}

		return getSapSystemId(server, remoteResource.getMelnevoProject());
	}

	/** @return the sap system id if any is configured */
	public static String getSapSystemId(NamedServerDetails server, String projectId) throws ServiceCallException {
		return CONNECTOR_SERVICE.resolveMelnevoIdToSapSystemID(server, projectId);
	}

	/**
	 * Synchronizes all ABAP projects linked to the given SAP system ID and returns the synchronization ID.
	 */
	public static String synchronizeAbapProjects(NamedServerDetails server, String sapSystemId)
			throws ServiceCallException {
		// The returned id is the one to pass to isSynchronizingAbapProjects when polling for
		// completion.
		return CONNECTOR_SERVICE.synchronizeAbapProjects(server, sapSystemId);
	}

	/**
	 * Retrieves whether the synchronization identified by the given synchronization ID is still running.
	 */
	public static boolean isSynchronizingAbapProjects(NamedServerDetails server, String sapSystemId,
			String syncId) throws ServiceCallException {
		return CONNECTOR_SERVICE.isSynchronizingAbapProjects(server, sapSystemId, syncId);
	}

	/**
	 * Pairs the raw server response, including its counts, with the findings that could be
	 * converted to local Finding objects, keyed by id.
	 */
	public static class FetchedFindings {

		private final FindingsWithCount findingsWithCount;

		private final ImmutableMap<String, Finding> commonsFindingsById;

		/** constructor */
		public FetchedFindings(FindingsWithCount findingsWithCount, Map<String, Finding> commonsFindingsById) {
			this.findingsWithCount = findingsWithCount;
			// ImmutableMap.copyOf takes a snapshot, so later changes to the caller's map do not
			// show through, and it rejects null keys or values.
			this.commonsFindingsById = ImmutableMap.copyOf(commonsFindingsById);
		}

		/** the findings */
		public FindingsWithCount getFindingsWithCount() {
			return findingsWithCount;
		}

		/** the findings by id */
		public ImmutableMap<String, Finding> getCommonsFindingsById() {
			return commonsFindingsById;
		}

		/** the returned findings */
		public List<TrackedFinding> getReturnedFindings() {
			return findingsWithCount.getFindings();
		}

		/** the number of returned findings */
		public int getReturnedFindingsCount() {
			// Counts every finding the server returned, including any that were dropped from the
			// commons map because they could not be mapped locally.
			return findingsWithCount.getFindings().size();
		}

		/** the number of all findings, including filtered out ones */
		public int getOverallFindingsCount() {
			return findingsWithCount.getOverallFindingsCount();
		}

		/** the number of all findings which are either marked as tolerated or as false positive */
		public int getFlaggedFindingsCount() {
			// Sums the two server-side counts; for example, 3 tolerated and 2 false positives give
			// 5.
			return findingsWithCount.getToleratedFindingsCount() + findingsWithCount.getFalsePositivesCount();
		}
	}
}

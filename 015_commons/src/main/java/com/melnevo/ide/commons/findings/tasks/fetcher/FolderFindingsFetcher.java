package com.melnevo.ide.commons.findings.tasks.fetcher;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.mappings.MappingUtils;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.precommit.PreCommitUtils;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Fetches findings for a list of folders from the Melnevo server.
 */
public class FolderFindingsFetcher extends LiveFindingsFetcherBase {

	/**
	 * Only folders are accepted. Each fetch root ends with a success or failure state in
	 * IFindingFetchStateService, unless an InterruptedException propagates.
	 */
	private static final Logger LOGGER = LogManager.getLogger(FolderFindingsFetcher.class);

	/** Whether the findings for the PreCommit3 branch should be fetched, instead of the overall branch. */
	private final boolean usePreCommitBranch;

	private final ICheckoutFactory checkoutFactory;
	private final IServerCredentialsManager serverManager;
	private final IResourceMappingService resourceMappingService;
	private final IFindingFetchStateService findingStateService;

	public FolderFindingsFetcher(IServiceRegistry serviceRegistry, Collection<ResourceReference> fetchResources,
								 ENotificationCause causeForFetchingFindings, TaskBase ownerTask,
								 boolean usePreCommitBranch) {
		super(serviceRegistry, fetchResources, causeForFetchingFindings, ownerTask);
		// Passing any file makes construction fail with IllegalArgumentException, before any
		// service is looked up.
		Preconditions.checkArgument(fetchResources.stream().allMatch(ResourceReference::isFolder),
				"The FolderFindingsFetcher does not support files as ResourceReference.");
		this.usePreCommitBranch = usePreCommitBranch;

		checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		serverManager = serviceRegistry.getService(IServerCredentialsManager.class);
		resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
		findingStateService = serviceRegistry.getService(IFindingFetchStateService.class);
	}

	/**
	 * Fetches the findings for all folders, but limits them in their scope to
	 * resources below the corresponding folder.
	 */
	@Override
	protected void doFetchFindings(Set<ResourceReference> originFolderResources) throws InterruptedException {
		LOGGER.traceEntry(null, originFolderResources);
		// Mapping roots nested inside a selected folder become fetch roots of their own. Because a
		// set is used, a root reached from several folders is fetched only once.
		Set<ResourceReference> roots = computeFetchRoots(originFolderResources);
		fetchFolderFindings(roots);
		LOGGER.traceExit();
	}

	/**
	 * Computes the roots to fetch findings for: the given folders plus all potential mapping roots of the resource
	 * mapping service that are at or below one of them.
	 */
	private Set<ResourceReference> computeFetchRoots(Set<ResourceReference> originFolderResources) {
		LOGGER.traceEntry(null, originFolderResources);
		Set<ResourceReference> fetchRoots = new HashSet<>(originFolderResources);
		for (ResourceReference originResource : originFolderResources) {
			Set<ResourceReference> additionalRoots =
					resourceMappingService.findPotentialMappingRoots(originResource).stream()
							.filter(root -> root.isAtOrBelow(originResource)).collect(Collectors.toSet());
			LOGGER.trace(additionalRoots);
			fetchRoots.addAll(additionalRoots);
		}
		return LOGGER.traceExit(fetchRoots);
	}

	/**
	 * Fetches and stores the findings from the server for the given collections of mapped folder resources.
	 * <p>
	 * The given resource is set as local fetch resource for the actual
	 * fetching of findings.
	 */
	private void fetchFolderFindings(Collection<ResourceReference> folderResources) throws InterruptedException {
		for (ResourceReference folderResource : folderResources) {
			// The root is marked pending before mapping, so that every failure branch below has a
			// state to replace.
			findingStateService.setFindingsFetchPending(folderResource);
			ResourceMappingResult mappingResult = resourceMappingService.map(folderResource);
			if (!mappingResult.isSuccessful()) {
				notificationService.reportNotification(causeForFetchingFindings,
						Notifications.mappingProblem(folderResource, mappingResult.getMappingFailure()));
				// A mapping failure is always notified here, regardless of the cause, and the loop
				// moves on to the remaining roots.
				findingStateService.setFindingsFetchFailure(folderResource, EFindingFetchError.MAPPING, "Mapping problem.");
				continue;
			}

			URI serverUrl = mappingResult.getServerUrl();
			NamedServerDetails server = serverManager.getServer(serverUrl).orElse(null);
			if (server == null) {
				notificationService.reportNotification(causeForFetchingFindings,
						Notifications.serverUrlNotFound(serverUrl));
				// A server missing from the stored credentials is recorded as a NETWORK failure.
				findingStateService.setFindingsFetchFailure(folderResource, EFindingFetchError.NETWORK, "Server URL not found.");
				continue;
			}

			fetchFolderFindings(folderResource, mappingResult, server);
		}
	}

	/**
	 * Fetches the findings for the given folder resource and mapping result. If the pre-commit branch is used, it will
	 * first try to fetch the findings for the PreCommit3 branch; if that fails (i.e. throws
	 * {@link BranchNotFoundException}), it will fetch the findings for the corresponding branch. If that in turn fails,
	 * a notification is reported and the fetch of the finding fails.
	 */
	private void fetchFolderFindings(ResourceReference folderResource, ResourceMappingResult mappingResult,
									 NamedServerDetails server) throws InterruptedException {
		String baseBranch = MappingUtils.getBranch(checkoutFactory, folderResource, mappingResult).orElse(null);
		// If the pre-commit branch is missing, this falls through to the base branch. That first
		// failure is only logged.
		if (usePreCommitBranch) {
			try {
				RemoteResourceReference remoteResource = mappingResult.getMappedResource(
						new VcsResourceReference(folderResource, PreCommitUtils.getPreCommit3BranchName(server,
								baseBranch)));
				doFetchFolderFindings(folderResource, remoteResource, server, baseBranch, mappingResult);
				// Returning here skips the base-branch fetch once the pre-commit fetch has
				// succeeded.
				return;
			} catch (BranchNotFoundException e) {
				LOGGER.debug("Pre-Commit branch {} does not exist.", e.getBranch());
				LOGGER.catching(e);
			}
		}

		try {
			RemoteResourceReference remoteResource = mappingResult.getMappedResource(new VcsResourceReference(
					folderResource
					, baseBranch));
			doFetchFolderFindings(folderResource, remoteResource, server, baseBranch, mappingResult);
		} catch (BranchNotFoundException e) {
			// The notification names the base branch. The stored failure message names the branch
			// carried by the exception.
			notificationService.reportNotification(causeForFetchingFindings,
					Notifications.melnevoBranchNotFound(mappingResult.getServerUrl(), mappingResult.getProjectId(),
							baseBranch));
			findingStateService.setFindingsFetchFailure(folderResource, EFindingFetchError.API, String.format("Branch %s not found.", e.getBranch()));
		}
	}

	/**
	 * Fetches the findings from the Melnevo for the given folder. Calls
	 * {@link #fetchFindingsDtos(NamedServerDetails, ResourceMappingResult, ResourceReference, RemoteResourceReference, boolean)}
	 * which may throw a {@link BranchNotFoundException}, which must be handled by the caller.
	 */
	private void doFetchFolderFindings(ResourceReference localResource, RemoteResourceReference remoteResource,
									   NamedServerDetails server, String baseBranch, ResourceMappingResult mappingResult) throws
			InterruptedException, BranchNotFoundException {
		List<TrackedFinding> findingDtos = fetchFindingsDtos(server, mappingResult, localResource, remoteResource,
				true);
		List<Finding> findings = convertFindingDtos(findingDtos, baseBranch, mappingResult);
		findingStateService.setFindingsFetchSuccessful(localResource, findings);
	}

	/**
	 * Converts the given {@link TrackedFinding}s to {@link Finding}s
	 * of this resource.
	 */
	private static List<Finding> convertFindingDtos(List<TrackedFinding> findingDtos, String baseBranch,
													ResourceMappingResult mappingResult) {
		List<Finding> findings = new ArrayList<>();
		// Findings whose path maps to no local file are dropped silently.
		for (TrackedFinding findingDto : findingDtos) {
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(findingDto.getLocation().getUniformPath());
			ResourceReference localFileResource = mappingResult.getLocalFile(uniformPath).orElse(null);
			if (localFileResource == null) {
				continue;
			}
			// Remote file references always point at the base branch, even when the findings came
			// from the pre-commit branch.
			RemoteResourceReference remoteFileResource = mappingResult.getMappedResource(
					new VcsResourceReference(localFileResource, baseBranch));
			// DTOs that cannot be extracted are skipped without a log entry.
			FindingUtils.extractFinding(findingDto, baseBranch, localFileResource, remoteFileResource).ifPresent(findings::add);
		}
		return findings;
	}

}

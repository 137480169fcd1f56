/*
 * Maps a local resource to a server project and fetches that resource's findings, then stores them
 * in the legacy findings cache under the branch that was fetched. run only adds trace logging
 * around doRun. doRun checks the mapping and the stored server and picks the branch, then passes
 * everything to fetchAndUpdateFindings. That method may answer a file from the cache, checks for
 * cancellation before and after calling fetchFindings, and converts the results with
 * convertFindingDtos. Every failure or cancellation path calls the error callback and returns
 * without writing to the cache.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.exceptions.BranchNotFoundException;
import com.melnevo.ide.commons.client.exceptions.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.findings.services.ILegacyFindingsCacheService;
import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.mappings.MappingUtils;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.Notifications;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskErrorCallback;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.precommit.PreCommitUtils;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Asynchronously fetches findings in this folder and all files in it. The findings are simply added to the existing
 * findings for the current base branch. Updates the {@link ILegacyFindingsCacheService} accordingly.
 */
public class LegacyFetchFindingsTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(LegacyFetchFindingsTask.class);

	/**
	 * The resource whose findings should be fetched. Keep in mind that this resource may exist on the local file system
	 * or only be remote (hence it cannot be an {@link org.eclipse.core.resources.IResource}).
	 */
	protected final ResourceReference localFetchResource;
	/**
	 * When true, a file's cached findings are ignored and a mapping failure for a DIRECT request
	 * is reported to the user.
	 */
	private final boolean forceFetch;
	/**
	 * When true, findings are fetched from the server's pre-commit branch instead of the base
	 * branch of the checkout.
	 */
	private final boolean usePreCommitBranch;

	private final INotificationService notificationService;
	private final ICheckoutFactory checkoutFactory;
	private final IServerCredentialsManager credentialsManager;
	private final IMelnevoConnectorService connectorService;
	private final IResourceMappingService resourceMappingService;
	private final ILegacyFindingsCacheService findingsCache;

	/**
	 * Called when fetching the findings fails or is cancelled.
	 */
	private final ITaskErrorCallback findingsErrorTaskCallback;

	/**
	 * Passed with every notification this task reports; a mapping failure is reported only when it
	 * is DIRECT.
	 */
	private final ENotificationCause causeForFetchingFindings;

	public LegacyFetchFindingsTask(IServiceRegistry serviceRegistry, ResourceReference fetchResource, boolean forceFetch,
								   ENotificationCause causeForFetchingFindings, boolean usePreCommitBranch) {
		// Delegates with a callback that ignores errors, so failures are visible only through
		// notifications and logs.
		this(serviceRegistry, fetchResource, forceFetch, causeForFetchingFindings, usePreCommitBranch, error -> {
		});
	}

	public LegacyFetchFindingsTask(IServiceRegistry serviceRegistry, ResourceReference fetchResource, boolean forceFetch,
								   ENotificationCause causeForFetchingFindings, boolean usePreCommitBranch,
								   ITaskErrorCallback findingsErrorTaskCallback) {
		// The resource is handed to TaskBase together with the task label.
		super(fetchResource, "Loading findings");

		this.localFetchResource = fetchResource;
		this.forceFetch = forceFetch;
		this.usePreCommitBranch = usePreCommitBranch;
		this.causeForFetchingFindings = causeForFetchingFindings;
		this.findingsErrorTaskCallback = findingsErrorTaskCallback;

		// All collaborators are looked up once at construction, so the registry must already
		// provide each of these services.
		notificationService = serviceRegistry.getService(INotificationService.class);
		checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		credentialsManager = serviceRegistry.getService(IServerCredentialsManager.class);
		connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
		findingsCache = serviceRegistry.getService(ILegacyFindingsCacheService.class);
	}

	/**
	 * Fetches findings of the base branch and adds them to the existing findings of the base branch.
	 */
	@Override
	protected void run() {
		// CHECKSTYLE.OFF: .*
		LOGGER.traceEntry(null, localFetchResource, forceFetch, usePreCommitBranch, causeForFetchingFindings, findingsErrorTaskCallback);
		try {
			// traceExit sits in finally so the exit is logged even when doRun throws.
			doRun();
		} finally {
			LOGGER.traceExit();
		}
		// CHECKSTYLE.ON: .*
	}

	private void doRun() {
		ResourceMappingResult mappingResult = resourceMappingService.map(localFetchResource);
		if (!mappingResult.isSuccessful()) {
			// Inform the user directly that this is a mapping problem (rather than e.g. a cloning problem, etc).
			if (causeForFetchingFindings == ENotificationCause.DIRECT && forceFetch) {
				// Only a forced, DIRECT fetch tells the user about the mapping failure; in every
				// case the error callback still fires.
				notificationService.reportNotification(causeForFetchingFindings,
						Notifications.mappingProblem(localFetchResource, mappingResult.getMappingFailure()));
			}
			findingsErrorTaskCallback.error(null);
			return;
		}

		// Make sure the server we are asked to fetch from exists within our stored credentials.
		URI serverUrl = mappingResult.getServerUrl();
		// The mapped server URL must match a server in the stored credentials; otherwise nothing
		// can be fetched.
		NamedServerDetails server = credentialsManager.getServer(serverUrl).orElse(null);
		if (server == null) {
			notificationService.reportNotification(causeForFetchingFindings,
					Notifications.serverUrlNotFound(serverUrl));
			findingsErrorTaskCallback.error(null);
			return;
		}

		// baseBranch may be null when no branch can be determined for the resource.
		String baseBranch = MappingUtils.getBranch(checkoutFactory, localFetchResource, mappingResult).orElse(null);
		// The pre-commit branch name depends only on the server. baseBranch is still passed on,
		// because the converted findings are tied to it.
		String fetchBranch = usePreCommitBranch ? PreCommitUtils.getPreCommit2BranchName(server) : baseBranch;
		// The remote resource carries fetchBranch, so the fetch and the cache key below use the
		// same branch.
		RemoteResourceReference remoteFetchResource = mappingResult.getMappedResource(new VcsResourceReference(localFetchResource, fetchBranch));

		fetchAndUpdateFindings(remoteFetchResource, fetchBranch, server, baseBranch, mappingResult);
	}

	private void fetchAndUpdateFindings(RemoteResourceReference remoteFetchResource, String fetchBranch, NamedServerDetails server, String baseBranch, ResourceMappingResult mappingResult) {
		// Return early if we're only looking at a file and we already have cached findings for it.
		if (!forceFetch && !remoteFetchResource.isFolder()) {
			// The cache is keyed by fetch branch and local resource; a null result means nothing
			// is cached yet, which is different from an empty list.
			List<Finding> cachedFindings = findingsCache.getFindings(fetchBranch, localFetchResource);
			if (cachedFindings != null) {
				LOGGER.debug("Using cached {} findings for {}.", cachedFindings.size(), localFetchResource);
				// The cached list is passed back through updateFindings instead of fetching again.
				findingsCache.updateFindings(fetchBranch, localFetchResource, cachedFindings);
				return;
			}
		}

		// Cancellation is checked here and again after the network call; either check calls the
		// error callback and leaves the cache unchanged.
		if (isCancelRequested()) {
			findingsErrorTaskCallback.error(null);
			return;
		}

		List<TrackedFinding> findingDtos;
		try {
			ResourceReference mappingRoot = mappingResult.getMappingRoot();
			// The mapping root is needed only to build the notification for a project the server
			// does not know.
			findingDtos = fetchFindings(server, mappingRoot, remoteFetchResource);
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			// Connection failures reach the callback with their exception and are reported with a
			// server state deduced from that exception.
			findingsErrorTaskCallback.error(e);
			notificationService.reportNotification(causeForFetchingFindings, Notifications.connectionError(mappingResult.getServerUrl(), MelnevoConnectorUtils.deduceServerStateFromException(e)));
			return;
		}

		// A null result means fetchFindings already reported a missing project or branch.
		if (isCancelRequested() || findingDtos == null) {
			findingsErrorTaskCallback.error(null);
			return;
		}

		List<Finding> findings = convertFindingDtos(findingDtos, remoteFetchResource, baseBranch, mappingResult);
		// The fetched list is stored under fetchBranch for the local resource, whether it is a
		// file or a folder.
		findingsCache.updateFindings(fetchBranch, localFetchResource, findings);
	}

	private @NonNull List<TrackedFinding> fetchFindings(NamedServerDetails server,
														ResourceReference mappingRoot, RemoteResourceReference remoteFetchResource) throws ServiceCallException {
		LOGGER.debug("Fetching findings from server for {}", remoteFetchResource);

		// Uses the latest commit of the remote branch when it has one; otherwise an unbranched
		// descriptor built from Long.MAX_VALUE.
		CommitDescriptor commit = remoteFetchResource.getBranch().map(CommitDescriptor::latestOnBranch).orElse(
				CommitDescriptor.createUnbranchedDescriptor(Long.MAX_VALUE));

		try {
			// The isFolder flag is forwarded unchanged, and the last argument is always null.
			FindingsWithCount fetchedFindings = connectorService.getFindings(server,
					remoteFetchResource.getMelnevoProject(),
					remoteFetchResource.getUniformPath(),
					true, // We always want to return all findings in the remoteFetchResource, even those not on it's direct children.
					commit,
					remoteFetchResource.isFolder(),
					null);
			List<TrackedFinding> findingDtos = fetchedFindings.getFindings();

			LOGGER.debug("Got {} findings.", findingDtos.size());
			return findingDtos;
		} catch (ProjectNotFoundException e) {
			// Inform the user directly that this is a mapping problem (rather than e.g. a cloning problem, etc).
			notificationService.reportNotification(causeForFetchingFindings, Notifications.mappingProblem(localFetchResource, MappingProblem.melnevoProjectUnknown(mappingRoot)));
			// Reported as a mapping problem against the mapping root, then null is returned so
			// that the caller takes its error path.
			LOGGER.debug("Project is not known to the Melnevo server");
		} catch (BranchNotFoundException e) {
			// The notification names the remote branch of the resource, which is the pre-commit
			// branch when that was requested.
			notificationService.reportNotification(causeForFetchingFindings,
					Notifications.melnevoBranchNotFound(URI.create(server.getUrl()),
							remoteFetchResource.getMelnevoProject(),
							remoteFetchResource.getBranch().orElse(null)));
		}
		// Reached only after a project or branch was not found; ServiceCallException propagates to
		// the caller instead.
		return null;
	}

	/**
	 * Converts the given {@link TrackedFinding}s to {@link Finding}s of this resource.
	 */
	private static List<Finding> convertFindingDtos(List<TrackedFinding> findingDtos,
													RemoteResourceReference remoteFetchResource,
													String baseBranch,
													ResourceMappingResult mappingResult) {
		List<Finding> findings = new ArrayList<>();
		for (TrackedFinding findingDto : findingDtos) {
			// Each finding's location path is converted to this library's UniformPath before
			// mapping it back to a local file.
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(findingDto.getLocation().getUniformPath());
			ResourceReference localResource = mappingResult.getLocalFile(uniformPath).orElse(null);
			// Findings in files with no local counterpart are dropped, so they never reach the
			// cache.
			if (localResource == null) {
				continue;
			}
			// The remote reference for each finding's file keeps the server URL, project and
			// branch of the fetched resource and swaps in the finding's own path.
			RemoteResourceReference remoteResource = RemoteResourceReference.forFile(remoteFetchResource.getServerUrl(),
					remoteFetchResource.getMelnevoProject(),
					remoteFetchResource.getBranch().orElse(null),
					uniformPath);
			Finding finding = FindingUtils.extractFinding(findingDto, baseBranch, localResource, remoteResource).orElse(null);
			// If extraction fails, the DTO is logged and skipped. For example, 5 DTOs with one
			// unmapped path and one failed extraction yield 3 findings.
			if (finding == null) {
				LOGGER.warn("Could not extract finding from DTO: {}", findingDto);
				continue;
			}
			findings.add(finding);
		}
		return findings;
	}
}

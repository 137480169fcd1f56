/*
 * Maps a local resource to a server, project and branch, then either reuses that branch's cached
 * findings or queries the server, translates the result back to local files and stores it in the
 * legacy cache. Control goes from run to doRun, which handles the mapping, the server lookup and
 * the choice of branch. It then passes to fetchAndUpdateFindings, which handles the cache,
 * cancellation and the request, and finally to fetchFindings and convertFindingDtos. Problems the
 * user should see are reported through the notification service, in addition to the error
 * callback.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.ide.commons.client.ProjectNotFoundException;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.client.services.MelnevoConnectorUtils;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingUtils;
import com.melnevo.ide.commons.findings.services.ILegacyFindingsCacheService;
import com.melnevo.ide.commons.mappings.MappingProblem;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskErrorCallback;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.precommit.PreCommitUtils;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IServerCredentialsManager;
import com.melnevo.ide.commons.vcs.CheckoutUtils;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;
import com.melnevo.index.findings.calculation.FindingsWithCount;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Loads findings for one local resource from Melnevo into the legacy findings cache. Cached
 * findings are reused unless a fetch is forced. Every exit without findings reports to the error
 * callback, with null when there is no exception.
 */
public class LegacyFetchFindingsTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(LegacyFetchFindingsTask.class);
	protected final ResourceReference localFetchResource;
	private final boolean forceFetch;
	private final boolean usePreCommitBranch;
	private final INotificationService notificationService;
	private final ICheckoutFactory checkoutFactory;
	private final IServerCredentialsManager credentialsManager;
	private final IMelnevoConnectorService connectorService;
	private final IResourceMappingService resourceMappingService;
	private final ILegacyFindingsCacheService findingsCache;
	private final ITaskErrorCallback findingsErrorTaskCallback;
	/**
	 * Together with forceFetch, the cause decides whether a mapping failure is shown to the user.
	 * It is also handed to every other notification.
	 */
	private final INotificationService.ECause causeForFetchingFindings;

	/**
	 * Constructs a findings loading task.
	 *
	 * @param forceFetch      Forces the task to fetch the latest state from the server. If unset (the default) this will
	 *                        skip fetching already cached findings for the given resource.
	 * @param usePreCommitBranch Whether this fetching of findings should occur for the PreCommit branch (true) or the
	 *                           real checked-out branch (false).
	 */
	public LegacyFetchFindingsTask(IServiceRegistry serviceRegistry, ResourceReference fetchResource, boolean forceFetch,
								   INotificationService.ECause causeForFetchingFindings, boolean usePreCommitBranch) {
		// The default error callback discards every error.
		this(serviceRegistry, fetchResource, forceFetch, causeForFetchingFindings, usePreCommitBranch, error -> {
		});
	}

	/**
	 * Constructs a findings loading task.
	 *
	 * @param forceFetch                Forces the task to fetch the latest state from the server. If unset (the default) this will
	 *                                  skip fetching already cached findings for the given resource.
	 * @param findingsErrorTaskCallback Callback to handle errors when fetching findings for a resource
	 * @param usePreCommitBranch Whether this fetching of findings should occur for the PreCommit branch (true) or the
	 *                           real checked-out branch (false).
	 */
	public LegacyFetchFindingsTask(IServiceRegistry serviceRegistry, ResourceReference fetchResource, boolean forceFetch,
								   INotificationService.ECause causeForFetchingFindings, boolean usePreCommitBranch,
								   ITaskErrorCallback findingsErrorTaskCallback) {
		super(fetchResource, "Loading findings");
		this.localFetchResource = fetchResource;
		this.forceFetch = forceFetch;
		this.usePreCommitBranch = usePreCommitBranch;
		this.causeForFetchingFindings = causeForFetchingFindings;
		this.findingsErrorTaskCallback = findingsErrorTaskCallback;
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.credentialsManager = serviceRegistry.getService(IServerCredentialsManager.class);
		this.connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		this.resourceMappingService = serviceRegistry.getService(IResourceMappingService.class);
		this.findingsCache = serviceRegistry.getService(ILegacyFindingsCacheService.class);
	}

	@Override
	protected void run() {
		// The try/finally makes sure the exit trace is written even when doRun throws.
		LOGGER.traceEntry(null, localFetchResource, forceFetch, usePreCommitBranch, causeForFetchingFindings,
				findingsErrorTaskCallback);
		try {
			doRun();
		} finally {
			LOGGER.traceExit();
		}
	}

	private void doRun() {
		ResourceMappingResult mappingResult = resourceMappingService.map(localFetchResource);
		if (!mappingResult.isSuccessful()) {
			// A mapping failure is shown only for a fetch that is both direct and forced. In every
			// other case the failure is reported only through the null callback.
			if (causeForFetchingFindings == INotificationService.ECause.DIRECT && forceFetch) {
				notificationService.showFailedMappingMessage(causeForFetchingFindings, localFetchResource,
						mappingResult.getMappingFailure());
			}
			findingsErrorTaskCallback.error(null);
			return;
		}

		URI serverUrl = mappingResult.getServerUrl();
		// If no configured server matches the mapped URL, the task stops here after showing an
		// error.
		NamedServerDetails server = credentialsManager.getServer(serverUrl).orElse(null);
		if (server == null) {
			notificationService.showServerUrlNotFoundError(serverUrl);
			findingsErrorTaskCallback.error(null);
			return;
		}

		// Stays null when the checked-out branch cannot be determined. It is always passed on as
		// the base branch of the converted findings.
		String baseBranch = CheckoutUtils.getCheckedOutBranch(checkoutFactory, localFetchResource).orElse(null);

		// With usePreCommitBranch true, findings are requested and cached under the server's
		// pre-commit branch while baseBranch stays the checked-out branch. With false, both are
		// the same branch.
		String fetchBranch = usePreCommitBranch ? PreCommitUtils.getPreCommitBranch(server) : baseBranch;

		RemoteResourceReference remoteFetchResource = mappingResult.getMappedResource(
				new VcsResourceReference(localFetchResource, fetchBranch));
		fetchAndUpdateFindings(remoteFetchResource, fetchBranch, server, baseBranch, mappingResult);
	}

	private void fetchAndUpdateFindings(RemoteResourceReference remoteFetchResource, String fetchBranch,
										NamedServerDetails server, String baseBranch, ResourceMappingResult mappingResult) {
		// The cache is consulted only for unforced fetches of single files, so folders always go
		// to the server. On a hit, the cached list is written back through updateFindings, the
		// same call a server fetch ends with, and the task returns without calling the error
		// callback.
		if (!forceFetch && !remoteFetchResource.isFolder()) {
			List<Finding> cachedFindings = findingsCache.getFindings(fetchBranch, localFetchResource);
			if (cachedFindings != null) {
				LOGGER.debug("Using cached {} findings for {}.", cachedFindings.size(), localFetchResource);
				findingsCache.updateFindings(fetchBranch, localFetchResource, cachedFindings);
				return;
			}
		}

		// Cancellation is checked both before and after the request, so a task cancelled while the
		// request is running does not write to the cache.
		if (isCancelRequested()) {
			findingsErrorTaskCallback.error(null);
			return;
		}

		List<TrackedFinding> findingDtos;
		try {
			ResourceReference mappingRoot = mappingResult.getMappingRoot();
			findingDtos = fetchFindings(server, mappingRoot, remoteFetchResource);
		} catch (ServiceCallException e) {
			LOGGER.catching(e);
			findingsErrorTaskCallback.error(e);
			notificationService.showConnectionError(causeForFetchingFindings, mappingResult.getServerUrl(),
					MelnevoConnectorUtils.deduceServerStateFromException(e));
			return;
		}

		// fetchFindings returns null only after it has caught ProjectNotFoundException and already
		// shown a message, so only the callback remains to be called here.
		if (isCancelRequested() || findingDtos == null) {
			findingsErrorTaskCallback.error(null);
			return;
		}

		List<Finding> findings = convertFindingDtos(findingDtos, remoteFetchResource, baseBranch, mappingResult);
		findingsCache.updateFindings(fetchBranch, localFetchResource, findings);
	}

	private @NonNull List<TrackedFinding> fetchFindings(NamedServerDetails server, ResourceReference mappingRoot,
														RemoteResourceReference remoteFetchResource)
			throws ServiceCallException {
		LOGGER.debug("Fetching findings from server for {}", remoteFetchResource);
		// Asks for the latest commit on the remote branch. If the remote reference has no branch,
		// it falls back to an unbranched descriptor.
		CommitDescriptor commit = remoteFetchResource.getBranch().map(CommitDescriptor::latestOnBranch)
				.orElse(CommitDescriptor.createUnbranchedDescriptor(Long.MAX_VALUE));
		try {
			// Only the list of findings in the result is used.
			FindingsWithCount fetchedFindings = connectorService.getFindings(server,
					PublicProjectId.of(remoteFetchResource.getMelnevoProject()), remoteFetchResource.getUniformPath(),
					true, commit, remoteFetchResource.isFolder(), null);
			List<TrackedFinding> findingDtos = fetchedFindings.getFindings();
			LOGGER.debug("Got {} findings.", findingDtos.size());
			return findingDtos;
		} catch (ProjectNotFoundException e) {
			notificationService.showFailedMappingMessage(causeForFetchingFindings, localFetchResource,
					MappingProblem.melnevoProjectUnknown(mappingRoot));
			LOGGER.debug("Project is not known to the Melnevo server");
			return null;
		}
	}

	private static List<Finding> convertFindingDtos(List<TrackedFinding> findingDtos,
													RemoteResourceReference remoteFetchResource, String baseBranch, ResourceMappingResult mappingResult) {
		List<Finding> findings = new ArrayList<>();
		for (TrackedFinding findingDto : findingDtos) {
			// Each finding's path is converted and mapped back to a local file. For example, a
			// folder fetch that returns 10 findings, 2 of them in files with no local counterpart,
			// yields 8 findings.
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(findingDto.getLocation().getUniformPath());
			ResourceReference localResource = mappingResult.getLocalFile(uniformPath).orElse(null);
			if (localResource == null) {
				// Skip findings whose file has no local counterpart.
				continue;
			}
			// The reference keeps the server, project and branch of the request but points at the
			// finding's own file, because a folder request returns findings from several files.
			RemoteResourceReference remoteResource = RemoteResourceReference.forFile(remoteFetchResource.getServerUrl(),
					remoteFetchResource.getMelnevoProject(), remoteFetchResource.getBranch().orElse(null),
					uniformPath);
			Finding finding = FindingUtils.extractFinding(findingDto, baseBranch, localResource,
					remoteResource).orElse(null);
			// A finding that cannot be extracted is logged and skipped, so one bad entry does not
			// lose the rest of the list.
			if (finding == null) {
				LOGGER.warn("Could not extract finding from DTO: {}", findingDto);
				continue;
			}
			findings.add(finding);
		}
		return findings;
	}
}

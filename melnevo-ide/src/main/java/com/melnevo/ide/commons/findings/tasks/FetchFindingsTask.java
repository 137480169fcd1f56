package com.melnevo.ide.commons.findings.tasks;

import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.findings.tasks.fetcher.ECacheBehaviour;
import com.melnevo.ide.commons.findings.tasks.fetcher.IFindingsFetcher;
import com.melnevo.ide.commons.findings.tasks.fetcher.LiveFindingsFetcher;
import com.melnevo.ide.commons.findings.tasks.fetcher.PreCommitFileFindingsFetcher;
import com.melnevo.ide.commons.findings.tasks.fetcher.PreCommitFindingsDeleteFetcher;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ETaskInterruptionMode;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import java.util.Collection;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A task that loads findings from Melnevo for a list of {@link ResourceReference}, and caches
 * them afterwards.
 */
public class FetchFindingsTask extends TaskBase<Set<ResourceReference>> {

	private static final Logger LOGGER = LogManager.getLogger(FetchFindingsTask.class);

	/**
	 * This is the default interval, in seconds, for pre-commit fetchers to poll.
	 * createFetchTaskWithPolling is the only factory that overrides it.
	 */
	private static final int DEFAULT_POLLING_INTERVAL_IN_SEC = 1;

	/**
	 * This per-file cap applies whenever a factory takes no maxFindings. It only reaches the live
	 * fetcher.
	 */
	private static final int DEFAULT_MAX_FINDINGS = 300;

	private final IFindingsFetcher findingsFetcher;

	private final IServiceRegistry serviceRegistry;

	private final boolean enablePreCommit;

	private final int maxFindings;

	private final ECacheBehaviour cacheBehaviour;

	private final int pollingIntervalInSec;

	private final boolean reset;

	/**
	 * Creates a {@link FetchFindingsTask} that, instead of fetching findings from Melnevo
	 * removes status findings for these resources. Note that the resources can currently only be
	 * files, not full projects.
	 *
	 * @param serviceRegistry
	 * 		A {@link IServiceRegistry} used to access other services.
	 * @param deleteResources
	 * 		The list resources whose findings to delete in the local cache.
	 */
	public static FetchFindingsTask createDeletionTask(IServiceRegistry serviceRegistry,
													   Collection<ResourceReference> deleteResources) {
		// Deletion is always pre-commit and uses ONLY_WRITE, with the default polling interval and
		// default max findings. Any non-file resource makes this factory throw
		// IllegalArgumentException.
		return new FetchFindingsTask(serviceRegistry, ENotificationCause.INDIRECT, true,
				true, ECacheBehaviour.ONLY_WRITE, DEFAULT_POLLING_INTERVAL_IN_SEC, deleteResources);
	}

	/**
	 * Creates a {@link FetchFindingsTask} that fetches findings from Melnevo and updates the respective cache
	 * entries afterwards.
	 *
	 * @param serviceRegistry            A {@link IServiceRegistry} used to access other services.
	 * @param causeForFetchingFindings   The cause for the task
	 * @param fetchableResourceReference The list resources for which findings should be fetched.
	 * @param enablePreCommit            Whether to use pre-commit analysis, if the target branch actually supports it
	 * @param maxFindings                The maximum number of findings to load for each file
	 */
	public static FetchFindingsTask createFetchTask(IServiceRegistry serviceRegistry,
													ENotificationCause causeForFetchingFindings,
													Collection<ResourceReference> fetchableResourceReference,
													boolean enablePreCommit, int maxFindings) {
		return new FetchFindingsTask(serviceRegistry, causeForFetchingFindings, false,
				enablePreCommit, maxFindings, ECacheBehaviour.READ_AND_WRITE, DEFAULT_POLLING_INTERVAL_IN_SEC,
				fetchableResourceReference);
	}

	/**
	 * Creates a {@link FetchFindingsTask} that fetches findings from Melnevo and updates the respective cache
	 * entries afterwards.
	 *
	 * @param serviceRegistry            A {@link IServiceRegistry} used to access other services.
	 * @param causeForFetchingFindings   The cause for the task
	 * @param fetchableResourceReference The list resources for which findings should be fetched.
	 * @param enablePreCommit            Whether to use pre-commit analysis, if the target branch actually supports it
	 */
	public static FetchFindingsTask createFetchTask(IServiceRegistry serviceRegistry,
													ENotificationCause causeForFetchingFindings,
													Collection<ResourceReference> fetchableResourceReference,
													boolean enablePreCommit) {
		return new FetchFindingsTask(serviceRegistry, causeForFetchingFindings, false, enablePreCommit,
				ECacheBehaviour.READ_AND_WRITE, DEFAULT_POLLING_INTERVAL_IN_SEC, fetchableResourceReference);
	}

	/**
	 * Creates a {@link FetchFindingsTask} to make sure all findings for the given resources are present in the user's
	 * pre-commit branch.
	 *
	 * @param serviceRegistry            A {@link IServiceRegistry} used to access other services.
	 * @param causeForFetchingFindings   The cause for the task
	 * @param fetchableResourceReference The list resources for which findings should be fetched.
	 * @param cacheBehaviour             Whether to read from and/or write to the local cache.
	 * @param reset                      Whether this is a reset-for-branch invocation.
	 */
	public static FetchFindingsTask createPreCommitTask(IServiceRegistry serviceRegistry,
														Collection<ResourceReference> fetchableResourceReference,
														ENotificationCause causeForFetchingFindings,
														ECacheBehaviour cacheBehaviour, boolean reset) {
		// This is the only factory that passes reset through. All others leave it false.
		return new FetchFindingsTask(serviceRegistry, causeForFetchingFindings, false, true,
				DEFAULT_MAX_FINDINGS, cacheBehaviour, DEFAULT_POLLING_INTERVAL_IN_SEC, fetchableResourceReference,
				reset);
	}

	/**
	 * Creates a {@link FetchFindingsTask} to make sure all findings for the given resources are present in the user's
	 * pre-commit branch.
	 *
	 * @param serviceRegistry            A {@link IServiceRegistry} used to access other services.
	 * @param causeForFetchingFindings   The cause for the task
	 * @param fetchableResourceReference The list resources for which findings should be fetched.
	 */
	public static FetchFindingsTask createPreCommitTask(IServiceRegistry serviceRegistry,
														Collection<ResourceReference> fetchableResourceReference,
														ENotificationCause causeForFetchingFindings) {
		// This always selects pre-commit with READ_AND_WRITE. It still falls back to live fetching
		// if any resource is not a file.
		return new FetchFindingsTask(serviceRegistry, causeForFetchingFindings,
				false, true, ECacheBehaviour.READ_AND_WRITE, DEFAULT_POLLING_INTERVAL_IN_SEC,
				fetchableResourceReference);
	}

	/**
	 * Creates a {@link FetchFindingsTask} that fetches findings from Melnevo with the given polling interval.
	 *
	 * @param serviceRegistry            A {@link IServiceRegistry} used to access other services.
	 * @param causeForFetchingFindings   The cause for the task
	 * @param fetchableResourceReference The list resources for which findings should be fetched.
	 * @param enablePreCommit            The enabled pre-commit status of the branch
	 * @param pollingIntervalInSec       The interval in which the cache is repeatedly polled for findings to have been
	 *                                   fetched.
	 */
	public static FetchFindingsTask createFetchTaskWithPolling(IServiceRegistry serviceRegistry,
															   ENotificationCause causeForFetchingFindings,
															   Collection<ResourceReference> fetchableResourceReference,
															   boolean enablePreCommit, int pollingIntervalInSec) {
		return new FetchFindingsTask(serviceRegistry, causeForFetchingFindings, false, enablePreCommit,
				ECacheBehaviour.READ_AND_WRITE,
				pollingIntervalInSec, fetchableResourceReference);
	}

	/**
	 * Creates a {@link FetchFindingsTask} to force-analyze for findings and bypass the cache.
	 *
	 * @param serviceRegistry            A {@link IServiceRegistry} used to access other services.
	 * @param causeForFetchingFindings   The cause for the task
	 * @param fetchableResourceReference The list resources for which findings should be fetched.
	 * @param enablePreCommit            The enabled pre-commit status of the branch
	 */
	public static FetchFindingsTask createForceFetchTask(IServiceRegistry serviceRegistry,
														 ENotificationCause causeForFetchingFindings,
														 Collection<ResourceReference> fetchableResourceReference,
														 boolean enablePreCommit) {
		return createForceFetchTask(serviceRegistry, causeForFetchingFindings, fetchableResourceReference,
				enablePreCommit, DEFAULT_MAX_FINDINGS);
	}

	/**
	 * Creates a {@link FetchFindingsTask} to force-analyze for findings and bypass the cache.
	 *
	 * @param serviceRegistry            A {@link IServiceRegistry} used to access other services.
	 * @param causeForFetchingFindings   The cause for the task
	 * @param fetchableResourceReference The list resources for which findings should be fetched.
	 * @param enablePreCommit            The enabled pre-commit status of the branch
	 * @param maxFindings                The maximum number of findings to load for each file
	 */
	public static FetchFindingsTask createForceFetchTask(IServiceRegistry serviceRegistry,
														 ENotificationCause causeForFetchingFindings,
														 Collection<ResourceReference> fetchableResourceReference,
														 boolean enablePreCommit, int maxFindings) {
		// ONLY_WRITE skips reading cached findings but still stores the fresh result, so the cache
		// is bypassed without going stale.
		return new FetchFindingsTask(serviceRegistry, causeForFetchingFindings, false, enablePreCommit,
				maxFindings, ECacheBehaviour.ONLY_WRITE, DEFAULT_POLLING_INTERVAL_IN_SEC,
				fetchableResourceReference);
	}

	private FetchFindingsTask(IServiceRegistry serviceRegistry, ENotificationCause causeForFetchingFindings,
							  boolean deleteResources, boolean enablePreCommit, int maxFindings,
							  ECacheBehaviour cacheBehaviour,
							  int pollingIntervalInSec, Collection<ResourceReference> fetchResources) {
		this(serviceRegistry, causeForFetchingFindings, deleteResources, enablePreCommit,
				maxFindings, cacheBehaviour, pollingIntervalInSec, fetchResources, false);
	}

	private FetchFindingsTask(IServiceRegistry serviceRegistry, ENotificationCause causeForFetchingFindings,
							  boolean deleteResources, boolean enablePreCommit, int maxFindings,
							  ECacheBehaviour cacheBehaviour, int pollingIntervalInSec,
							  Collection<ResourceReference> fetchResources, boolean reset) {
		// The resource set is copied so that later changes to the caller's collection do not alter
		// it, and duplicates collapse. ImmutableSet rejects null elements, so a null entry fails
		// here. The fetcher built below receives the collection as passed, not this copy.
		super("Loading findings", causeForFetchingFindings, ETaskVisibility.UNOBTRUSIVE,
				ImmutableSet.copyOf(fetchResources), ETaskInterruptionMode.WAIT);

		this.serviceRegistry = serviceRegistry;
		this.enablePreCommit = enablePreCommit;
		this.maxFindings = maxFindings;
		this.cacheBehaviour = cacheBehaviour;
		this.pollingIntervalInSec = pollingIntervalInSec;
		this.reset = reset;

		// This must stay after all field assignments, because creating the fetcher reads
		// enablePreCommit, maxFindings, cacheBehaviour, pollingIntervalInSec, reset,
		// serviceRegistry and getCause(). An IllegalArgumentException or IllegalStateException
		// from the deleter is thrown here, out of the constructor and factory, not from run().
		this.findingsFetcher = createFindingsFetcher(fetchResources, deleteResources);
	}

	private FetchFindingsTask(IServiceRegistry serviceRegistry, ENotificationCause causeForFetchingFindings,
							  boolean deleteResources, boolean enablePreCommit, ECacheBehaviour cacheBehaviour,
							  int pollingIntervalInSec, Collection<ResourceReference> fetchResources) {
		this(serviceRegistry, causeForFetchingFindings, deleteResources, enablePreCommit,
				DEFAULT_MAX_FINDINGS, cacheBehaviour, pollingIntervalInSec, fetchResources);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry();
		// Only IllegalArgumentException is caught and logged here. Any other exception from the
		// fetcher propagates to the task framework.
		try {
			findingsFetcher.fetchFindings();
			LOGGER.traceExit();
		} catch (IllegalArgumentException e) {
			LOGGER.catching(e);
			LOGGER.traceExit(e);
		}
	}

	private IFindingsFetcher createFindingsFetcher(Collection<ResourceReference> fetchResources,
												   boolean deleteResources) {
		if (deleteResources) {
			return createFindingsDeleter(fetchResources);
		}

		return createFindingsFetcher(fetchResources);
	}

	private IFindingsFetcher createFindingsFetcher(Collection<ResourceReference> fetchResources) {
		// The pre-commit fetcher is used only when every resource is a file. A single non-file
		// resource, such as a project, falls back to the live fetcher even with pre-commit
		// enabled. An empty collection matches, so it takes the pre-commit path. This fetcher gets
		// reset but not maxFindings.
		if (enablePreCommit && fetchResources.stream().allMatch(ResourceReference::isFile)) {
			return new PreCommitFileFindingsFetcher(serviceRegistry, fetchResources, getCause(), pollingIntervalInSec,
					this, cacheBehaviour, reset);
		}

		// The live fetcher gets maxFindings and the pre-commit flag but never reset, so a reset
		// request without pre-commit files has no effect on it.
		return new LiveFindingsFetcher(serviceRegistry, fetchResources, getCause(), this, cacheBehaviour,
				enablePreCommit, maxFindings);
	}

	private IFindingsFetcher createFindingsDeleter(Collection<ResourceReference> fetchResources) {
		// The IllegalStateException below cannot occur through createDeletionTask, which always
		// passes enablePreCommit as true. The file check still applies, and an empty collection
		// passes it.
		if (enablePreCommit) {
			if (fetchResources.stream().allMatch(ResourceReference::isFile)) {
				return new PreCommitFindingsDeleteFetcher(serviceRegistry, fetchResources, getCause(),
						pollingIntervalInSec, this);
			} else {
				throw new IllegalArgumentException("Pre-commit deletion is only supported for files.");
			}
		} else {
			// we currently don't support deletion in live mode
			throw new IllegalStateException("Pre-commit deletion is only usable with pre-commit.");
		}
	}
}

package com.melnevo.ide.commons.findings.tasks;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Provides the shared logic to fetch findings across the different integrations. */
public class FetchFindingsTask extends TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(FetchFindingsTask.class);

	/**
	 * Polling interval for every factory except createFetchTaskWithPolling. Only the pre-commit
	 * fetchers receive it.
	 */
	private static final int DEFAULT_POLLING_INTERVAL_IN_SEC = 1;
	/**
	 * Findings cap used when the caller gives none. Only LiveFindingsFetcher receives a cap.
	 */
	private static final int DEFAULT_MAX_FINDINGS = 300;

	private final IFindingsFetcher findingsFetcher;
	private final IServiceRegistry serviceRegistry;
	private final boolean enablePreCommit;
	private final int maxFindings;
	private final ECacheBehaviour cacheBehaviour;
	private final int pollingIntervalInSec;

	/**
	 * Create a deletion task which will delete the precommit findings (if any) for the given resources on the
	 * associated Melnevo server.
	 */
	public static FetchFindingsTask createDeletionTask(IServiceRegistry serviceRegistry,
													   Collection<ResourceReference> deleteResources) {
		// Pre-commit is always on for deletion. The fetcher is built in the constructor, so a
		// non-file resource makes this call throw IllegalArgumentException instead of failing
		// later in run().
		return new FetchFindingsTask(serviceRegistry, ENotificationCause.INDIRECT, true, true, ECacheBehaviour.ONLY_WRITE, DEFAULT_POLLING_INTERVAL_IN_SEC, deleteResources);
	}

	/**
	 * Creates a task to fetch findings for the given resources with the given max findings. If `enablePreCommit`
	 * is true, it fetches findings of uncommitted changes (Pre-Commit) and existing findings.
	 */
	public static FetchFindingsTask createFetchTask(IServiceRegistry serviceRegistry,
													ENotificationCause causeForFetchingFindings, Collection<ResourceReference> fetchResources,
													boolean enablePreCommit, int maxFindings) {
		// This is the only factory that lets the caller set the findings cap; all others use
		// DEFAULT_MAX_FINDINGS.
		return new FetchFindingsTask(serviceRegistry, causeForFetchingFindings, false, enablePreCommit, maxFindings, ECacheBehaviour.READ_AND_WRITE, DEFAULT_POLLING_INTERVAL_IN_SEC,
				fetchResources);
	}

	/**
	 * Creates a task to fetch findings for the given resources. If `enablePreCommit` is
	 * true, it fetches findings of uncommitted changes (Pre-Commit) and existing findings.
	 */
	public static FetchFindingsTask createFetchTask(IServiceRegistry serviceRegistry, ENotificationCause causeForFetchingFindings, Collection<ResourceReference> fetchResources, boolean enablePreCommit) {
		return new FetchFindingsTask(serviceRegistry, causeForFetchingFindings, false, enablePreCommit,
				ECacheBehaviour.READ_AND_WRITE, DEFAULT_POLLING_INTERVAL_IN_SEC,
				fetchResources);
	}

	/**
	 * Creates a task to fetch pre-commit findings for the given resources with the given cache behaviour, e.g.
	 * {@link ECacheBehaviour#ONLY_WRITE} or {@link ECacheBehaviour#READ_AND_WRITE}.
	 */
	public static FetchFindingsTask createPreCommitTask(IServiceRegistry serviceRegistry,
														Collection<ResourceReference> fetchResources, ENotificationCause causeForFetchingFindings,
														ECacheBehaviour cacheBehaviour) {
		return new FetchFindingsTask(serviceRegistry, causeForFetchingFindings,
				false,
				true, cacheBehaviour, DEFAULT_POLLING_INTERVAL_IN_SEC, fetchResources);
	}

	/**
	 * Creates a task to fetch pre-commit findings for the given resources with {@link
	 * ECacheBehaviour#READ_AND_WRITE} which also caches the findings.
	 */
	public static FetchFindingsTask createPreCommitTask(IServiceRegistry serviceRegistry,
														Collection<ResourceReference> fetchResources, ENotificationCause causeForFetchingFindings) {
		return new FetchFindingsTask(serviceRegistry, causeForFetchingFindings, false, true,
				ECacheBehaviour.READ_AND_WRITE, DEFAULT_POLLING_INTERVAL_IN_SEC, fetchResources);
	}

	/**
	 * Creates a task to fetch findings for the given resources with the given polling interval. If
	 * `enablePreCommit` is true, it fetches findings of uncommitted changes (Pre-Commit) and existing findings.
	 */
	public static FetchFindingsTask createFetchTaskWithPolling(IServiceRegistry serviceRegistry,
															   ENotificationCause causeForFetchingFindings, Collection<ResourceReference> fetchResources,
															   boolean enablePreCommit, int pollingIntervalInSec) {
		return new FetchFindingsTask(serviceRegistry, causeForFetchingFindings,
				false, enablePreCommit,
				ECacheBehaviour.READ_AND_WRITE,
				pollingIntervalInSec, fetchResources);
	}

	/**
	 * Creates a task to force fetch findings for the given resources. If `enablePreCommit` is true, it fetches
	 * findings of uncommitted changes
	 * (Pre-Commit) and existing findings. Uses {@link ECacheBehaviour#ONLY_WRITE}, so cached findings are not read.
	 */
	public static FetchFindingsTask createForceFetchTask(IServiceRegistry serviceRegistry,
														 ENotificationCause causeForFetchingFindings,
														 Collection<ResourceReference> fetchResources, boolean enablePreCommit) {
		return new FetchFindingsTask(serviceRegistry, causeForFetchingFindings, false, enablePreCommit,
				ECacheBehaviour.ONLY_WRITE,
				DEFAULT_POLLING_INTERVAL_IN_SEC, fetchResources);
	}

	private FetchFindingsTask(IServiceRegistry serviceRegistry,
							  ENotificationCause causeForFetchingFindings, boolean deleteResources,
							  boolean enablePreCommit, int maxFindings, ECacheBehaviour cacheBehaviour,
							  int pollingIntervalInSec, Collection<ResourceReference> fetchResources) {
		// The resource collection doubles as the task's grouping token. WAIT is passed here,
		// whereas the shorter TaskBase constructors default to CANCEL.
		super("Loading findings", causeForFetchingFindings,
				ETaskVisibility.UNOBTRUSIVE,
				fetchResources,
				ETaskInterruptionMode.WAIT);
		this.serviceRegistry = serviceRegistry;
		this.enablePreCommit = enablePreCommit;
		this.maxFindings = maxFindings;
		this.cacheBehaviour = cacheBehaviour;
		this.pollingIntervalInSec = pollingIntervalInSec;
		// This must stay after the field assignments. The fetcher factories read serviceRegistry,
		// enablePreCommit, maxFindings, cacheBehaviour and pollingIntervalInSec, which would still
		// hold null, false or 0 if this ran first.
		findingsFetcher = createFindingsFetcher(fetchResources, deleteResources);

	}

	/**
	 * Same as the full constructor, with the cap fixed to DEFAULT_MAX_FINDINGS (300).
	 */
	private FetchFindingsTask(IServiceRegistry serviceRegistry,
							  ENotificationCause causeForFetchingFindings, boolean deleteResources,
							  boolean enablePreCommit, ECacheBehaviour cacheBehaviour,
							  int pollingIntervalInSec, Collection<ResourceReference> fetchResources) {
		this(serviceRegistry, causeForFetchingFindings, deleteResources, enablePreCommit,
				DEFAULT_MAX_FINDINGS, cacheBehaviour, pollingIntervalInSec, fetchResources);
	}

	@Override
	protected void run() {
		LOGGER.traceEntry();

		// Only an IllegalArgumentException raised while fetching is logged and swallowed. Any
		// other exception leaves run() and reaches the caller of start().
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
		} else {
			return createFindingsFetcher(fetchResources);
		}
	}

	private IFindingsFetcher createFindingsFetcher(Collection<ResourceReference> fetchResources) {
		// The pre-commit file fetcher is chosen only when every resource is a file; a single
		// non-file resource falls back to the live fetcher. An empty collection satisfies allMatch
		// and so also gets the pre-commit fetcher. That fetcher receives no findings cap.
		if (enablePreCommit && fetchResources.stream().allMatch(ResourceReference::isFile)) {
			return new PreCommitFileFindingsFetcher(serviceRegistry, fetchResources, getCause(), pollingIntervalInSec, this, cacheBehaviour);
		}
		// Receives enablePreCommit and the findings cap, but not the polling interval.
		return new LiveFindingsFetcher(serviceRegistry, fetchResources, getCause(), this, cacheBehaviour, enablePreCommit, maxFindings);
	}

	/**
	 * Creates a fetcher that deletes the pre-commit findings for the given resources.
	 */
	private IFindingsFetcher createFindingsDeleter(Collection<ResourceReference> fetchResources) {
		// Both checks run during construction, so their exceptions surface from the factory call,
		// not from run().
		if (enablePreCommit) {
			if (fetchResources.stream().allMatch(ResourceReference::isFile)) {
				return new PreCommitFindingsDeleteFetcher(serviceRegistry, fetchResources, getCause(),
						pollingIntervalInSec, this);
			} else {
				throw new IllegalArgumentException("Pre-commit deletion is only supported for files.");
			}
		}
		throw new IllegalStateException("Pre-commit deletion is only usable with pre-commit.");
	}
}

/*
 * Picks the files to upload from the given paths, runs a pre-commit findings fetch on them, and
 * returns the successes with assessment, category and pre-commit filters applied. execute first
 * calls determineSelectedChanges, which switches on the change-detection mode. Two of the modes
 * open version-control checkouts through withCheckouts, which closes them again when the mode's
 * work ends. Created and modified files are then handed to performPreCommitAnalysis. That method
 * registers an accumulating listener on the fetch state service only while the fetch task is
 * executed.
 */
package com.melnevo.ide.cli.findings.runners;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.melnevo.ide.cli.findings.services.AccumulatingFindingsListener;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.selectors.FindingsSelectorExpressionsBuilder;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.findings.tasks.fetcher.ECacheBehaviour;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.ENotificationCause;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.impl.ResourceNotUnderVersionControlNotification;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.util.function.ICheckedFunction;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.services.ICheckoutFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/** Runs analysis on uncommitted changes in the workspace. */
public class PreCommitRunner {

	/**
	 * The services below are looked up once in the constructor and reused for every execute call.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	private final IServiceRegistry serviceRegistry;
	private final INotificationService notificationService;
	private final ICheckoutFactory checkoutFactory;
	private final ITaskExecutor taskExecutor;
	private final ENotificationCause cause;
	private final IFindingFetchStateService fetchStateService;

	/** @param cause Specifies the cause of this action. Used for error reporting. */
	public PreCommitRunner(IServiceRegistry serviceRegistry, ENotificationCause cause) {
		// The registry is null-checked before any lookup; the looked-up services themselves are
		// not checked.
		this.serviceRegistry = Objects.requireNonNull(serviceRegistry);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		this.fetchStateService = serviceRegistry.getService(IFindingFetchStateService.class);
		this.cause = Objects.requireNonNull(cause);
	}

	/**
	 * Runs a pre-commit analysis on the files within the given paths that are selected by the given change detection
	 * behavior.
	 *
	 * @param paths                   The paths whose files should be uploaded. If no files are selected, nothing is
	 *                                uploaded.
	 * @param changeDetectionBehavior The {@link EChangeDetectionBehavior} to use.
	 * @param severity                The assessment to filter for.
	 * @param categories              The categories to filter for.
	 * @param onlyPreCommit           Whether to only select pre-commit findings.
	 * @return The findings fetch successes received during the analysis.
	 * @throws IOException If an I/O error occurred while reading files or determining changes.
	 */
	public ImmutableList<FindingsFetchSuccess> execute(ImmutableList<ResourceReference> paths,
			EChangeDetectionBehavior changeDetectionBehavior, @Nullable EAssessment severity,
			ImmutableList<String> categories, boolean onlyPreCommit) throws IOException {
		LOGGER.traceEntry(null,
				new Object[] { paths, changeDetectionBehavior, severity, categories, onlyPreCommit });

		ChangeSet selectedChanges = determineSelectedChanges(paths, changeDetectionBehavior);
		// Deleted files are left out because there is nothing to upload for them, and a file
		// reported as both created and modified appears once in the union.
		Set<ResourceReference> uploadPaths = Sets.union(selectedChanges.getCreatedFiles(), selectedChanges.getModifiedFiles());
		// Returning early skips registering the listener and running a fetch task when no files
		// were selected.
		if (uploadPaths.isEmpty()) {
			LOGGER.debug("No files to upload for pre-commit analysis. Exiting.");
			return ImmutableList.of();
		}
		// The size is passed as a supplier, so it is only computed if debug logging is enabled.
		LOGGER.debug("Uploading {} files for pre-commit analysis.", uploadPaths::size);

		var selectors = new FindingsSelectorExpressionsBuilder()
				.onlyAssessment(severity)
				.onlyCategories(categories)
				.onlyPreCommit(onlyPreCommit)
				.build();
		// The selectors are applied to each success after the fetch, so they narrow the returned
		// findings but do not change which files are uploaded.
		var successfulResults = performPreCommitAnalysis(uploadPaths).stream()
				.map(result -> result.withSelection(selectors))
				.collect(ImmutableList.toImmutableList());

		LOGGER.debug("Got {} results.", successfulResults.size());

		return LOGGER.traceExit(successfulResults);
	}

	private ChangeSet determineSelectedChanges(ImmutableList<ResourceReference> selectedPaths,
			EChangeDetectionBehavior changeDetectionBehavior) throws IOException {
		// NO_CHANGE_DETECTION is the only case that opens no checkouts, since it only walks the
		// file system.
		return switch (changeDetectionBehavior) {
			case AUTO -> withCheckouts(checkoutFactory, selectedPaths,
					checkouts -> determineSelectedChangesInAutoMode(checkouts, selectedPaths, notificationService,
							cause));
			case ONLY_UNCOMMITTED_CHANGES -> withCheckouts(checkoutFactory, selectedPaths,
					checkouts -> determineSelectedChangesInOnlyUncommittedChangesMode(
							checkouts, selectedPaths, notificationService, cause));
			case NO_CHANGE_DETECTION -> getAllFiles(selectedPaths);
		};
	}

	private static ChangeSet determineSelectedChangesInAutoMode(Collection<ICheckout> checkouts,
			Collection<ResourceReference> selectedPaths, INotificationService notificationService,
			ENotificationCause cause) throws IOException {
		// partitioningBy always creates both keys, so the two gets below return a list, possibly
		// empty, and never null. For example, a path inside a repository and one outside it give
		// true to the first and false to the second.
		Map<Boolean, List<ResourceReference>> versionControl = selectedPaths.stream()
				.collect(Collectors.partitioningBy(selectedPath -> isVersionControlled(selectedPath, checkouts)));
		List<ResourceReference> pathsUnderVersionControl = versionControl.get(true);
		List<ResourceReference> pathsNotUnderVersionControl = versionControl.get(false);

		if (pathsNotUnderVersionControl.isEmpty()) {
			// Every path is versioned, so only the uncommitted changes are used and no warning is
			// reported.
			return getUncommittedChanges(checkouts, selectedPaths);
		}

		if (pathsUnderVersionControl.isEmpty()) {
			// No path is versioned, so every file is uploaded without a warning, the same as
			// NO_CHANGE_DETECTION.
			return getAllFiles(selectedPaths);
		}

		// Mixed case: each unversioned path gets a warning. The result then joins the uncommitted
		// changes of the versioned paths with all files of the others.
		for (ResourceReference pathNotUnderVersionControl : pathsNotUnderVersionControl) {
			notificationService
					.reportNotification(cause, ENotificationSeverity.WARNING,
							new ResourceNotUnderVersionControlNotification(pathNotUnderVersionControl));

		}
		return getUncommittedChanges(checkouts, pathsUnderVersionControl)
				.andThen(getAllFiles(pathsNotUnderVersionControl));
	}

	private static ChangeSet determineSelectedChangesInOnlyUncommittedChangesMode(
			Collection<ICheckout> checkouts, List<ResourceReference> selectedPaths,
			INotificationService notificationService, ENotificationCause cause)
			throws IOException {
		// A path whose checkout could not be opened also lands here, because versioning is judged
		// only against the opened checkouts.
		List<ResourceReference> pathsNotUnderVersionControl = selectedPaths.stream()
				.filter(selectedPath -> !isVersionControlled(selectedPath, checkouts)).toList();

		// A single unversioned path is enough to report an ERROR for each such path and return no
		// changes, so even the versioned paths are not uploaded.
		if (!pathsNotUnderVersionControl.isEmpty()) {
			for (ResourceReference pathNotUnderVersionControl : pathsNotUnderVersionControl) {
				notificationService
						.reportNotification(cause, ENotificationSeverity.ERROR,
								new ResourceNotUnderVersionControlNotification(pathNotUnderVersionControl));
			}
			return ChangeSet.EMPTY;
		}
		return getUncommittedChanges(checkouts, selectedPaths);
	}

	private static ChangeSet getUncommittedChanges(Collection<ICheckout> openCheckouts,
			Collection<ResourceReference> selectedPaths) throws IOException {
		LOGGER.traceEntry(null, selectedPaths);
		var uncommittedChanges = ChangeSet.EMPTY;
		try {
			for (ICheckout checkout : openCheckouts) {
				// Each checkout's changes are narrowed to the selected paths before they are
				// combined. This stops unrelated edits elsewhere in the repository from being
				// uploaded.
				ChangeSet moreUncommittedChanges = checkout.getUncommittedChanges()
						.filter(selectedPaths);
				uncommittedChanges = uncommittedChanges.andThen(moreUncommittedChanges);
			}
		} catch (CheckoutException e) {
			// The checkout failure is logged and propagated to the caller rather than skipped.
			throw LOGGER.throwing(e);
		}
		return LOGGER.traceExit(uncommittedChanges);
	}

	private static ChangeSet getAllFiles(Collection<ResourceReference> selectedPaths) throws IOException {
		LOGGER.traceEntry(null, selectedPaths);
		Set<ResourceReference> allFiles = new HashSet<>();
		for (ResourceReference selectedPath : selectedPaths) {
			// Files.walk includes the start path itself, so a selected regular file is kept, while
			// directories are filtered out. The try-with-resources closes the walk's directory
			// handles.
			try (Stream<Path> stream = Files.walk(selectedPath.toPath())) {
				stream.filter(Files::isRegularFile)
						.map(Path::toUri)
						.map(ResourceReference::forFile)
						.forEach(allFiles::add);
			} catch (IOException e) {
				throw LOGGER.throwing(e);
			}
		}
		// All walked files are reported as created, so the union in execute picks them up for
		// upload.
		return LOGGER.traceExit(new ChangeSet(allFiles, Collections.emptySet(), Collections.emptySet()));
	}

	/**
	 * A resource counts as versioned when it lies at or below the root of any open checkout.
	 */
	private static boolean isVersionControlled(ResourceReference resource, Collection<ICheckout> checkouts) {
		return checkouts.stream()
				.anyMatch(checkout -> resource.isAtOrBelow(checkout.getCheckoutRoot()));
	}

	private static <T> T withCheckouts(ICheckoutFactory checkoutFactory, List<ResourceReference> paths,
			ICheckedFunction<Collection<ICheckout>, T, IOException> operation) throws IOException {
		// Checkouts are opened before the try because openCheckouts logs and skips failures
		// instead of throwing.
		Collection<ICheckout> checkouts = openCheckouts(checkoutFactory, paths);
		try {
			return operation.apply(checkouts);
		} finally {
			// Closing in finally releases the checkouts even when the operation throws.
			closeCheckouts(checkouts);
		}
	}

	/** Opens the checkouts for the given resources. Checkouts that fail to open are logged and skipped. */
	private static Collection<ICheckout> openCheckouts(ICheckoutFactory checkoutFactory,
			Collection<ResourceReference> selectedPaths) {
		LOGGER.traceEntry(null, selectedPaths);
		var openCheckouts = ImmutableList.<ICheckout> builder();
		for (ResourceReference selectedPath : selectedPaths) {
			try {
				// An empty result means no checkout was found for that path. The path is then
				// treated as not version-controlled.
				checkoutFactory.openCheckout(selectedPath).ifPresent(openCheckouts::add);
			} catch (CheckoutException e) {
				// The failure is only logged, so the remaining paths are still tried.
				LOGGER.catching(e);
			}
		}
		return LOGGER.traceExit(openCheckouts.build());
	}

	private static void closeCheckouts(Collection<ICheckout> checkouts) {
		for (ICheckout checkout : checkouts) {
			checkout.close();
		}
	}

	private ImmutableList<FindingsFetchSuccess> performPreCommitAnalysis(Collection<ResourceReference> uploadPaths) {
		var accumulator = new AccumulatingFindingsListener();
		// The listener is added before the task executes so that successes reported while the task
		// runs are collected.
		fetchStateService.addListener(accumulator);
		try {
			taskExecutor.execute(
					FetchFindingsTask.createPreCommitTask(serviceRegistry, uploadPaths, cause, ECacheBehaviour.IGNORE));
			// The list holds the successes the listener received up to this point.
			return accumulator.getFindingsFetchSuccesses();
		} finally {
			// Removing the listener in finally stops the shared fetch state service from feeding
			// this accumulator after the call, even when the task throws.
			fetchStateService.removeListener(accumulator);
		}
	}

}

/*
 * Selects files from the given paths, runs a pre-commit findings task on them, and returns the
 * collected results with the requested filters attached. execute turns the paths into a ChangeSet
 * according to the change-detection mode. In two of the modes, version-control checkouts are
 * opened for the paths, used inside withCheckouts, and closed afterwards. Created and modified
 * files become the upload set. performPreCommitAnalysis attaches a listener to the shared
 * fetch-state service while the task executes, reads the successes from it, and then detaches it.
 */
package com.melnevo.ide.cli.findings.runners;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.melnevo.ide.cli.findings.services.AccumulatingFindingsListener;
import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.selectors.FindingsSelectorExpressionsBuilder;
import com.melnevo.ide.commons.findings.selectors.IFindingsSelectorExpression;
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
import com.melnevo.ide.commons.util.nio.FilesUtils;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Called when running the pre-commit analysis.
 */
public class PreCommitRunner {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IServiceRegistry serviceRegistry;
	private final INotificationService notificationService;
	private final ICheckoutFactory checkoutFactory;
	private final ITaskExecutor taskExecutor;
	private final IFindingFetchStateService fetchStateService;
	/**
	 * Used as the cause of every notification reported here and passed on to the fetch task.
	 */
	private final ENotificationCause cause;

	/**
	 * All services are looked up once here and kept for the life of the runner. Only the registry
	 * and the cause are checked for null.
	 */
	public PreCommitRunner(IServiceRegistry serviceRegistry, ENotificationCause cause) {
		this.serviceRegistry = Objects.requireNonNull(serviceRegistry);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.checkoutFactory = serviceRegistry.getService(ICheckoutFactory.class);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		this.fetchStateService = serviceRegistry.getService(IFindingFetchStateService.class);
		this.cause = Objects.requireNonNull(cause);
	}

	/** Runs the pre-commit analysis without resetting the pre-commit branch first. */
	public ImmutableList<FindingsFetchSuccess> execute(ImmutableList<ResourceReference> paths,
			EChangeDetectionBehavior changeDetectionBehavior, @Nullable EAssessment severity,
			ImmutableList<String> categories, boolean onlyPreCommit) throws IOException {
		// Delegates to the full overload with reset set to false.
		return execute(paths, changeDetectionBehavior, false, severity, categories, onlyPreCommit);
	}

	/**
	 * Returns an empty list without starting any task when the selection yields no created or
	 * modified files.
	 */
	public ImmutableList<FindingsFetchSuccess> execute(ImmutableList<ResourceReference> paths,
			EChangeDetectionBehavior changeDetectionBehavior, boolean reset, @Nullable EAssessment severity,
			ImmutableList<String> categories, boolean onlyPreCommit) throws IOException {
		LOGGER.traceEntry(null, paths, changeDetectionBehavior, reset, severity, categories,
				onlyPreCommit);

		ChangeSet selectedChanges = determineSelectedChanges(paths, changeDetectionBehavior);
		// Guava's union is a read-only view, so a file that is in both sets is uploaded once. Any
		// other category held by the ChangeSet is not uploaded.
		Set<ResourceReference> uploadPaths = Sets.union(selectedChanges.getCreatedFiles(),
				selectedChanges.getModifiedFiles());
		if (uploadPaths.isEmpty()) {
			LOGGER.debug("No files to upload for pre-commit analysis. Exiting.");
			return ImmutableList.of();
		}
		// Passing a method reference means the size is only computed when debug logging is
		// enabled.
		LOGGER.debug("Uploading {} files for pre-commit analysis.", uploadPaths::size);

		// The severity, category and pre-commit filters are not sent with the upload. They are
		// attached to each returned result through withSelection.
		ImmutableList<IFindingsSelectorExpression> selectors = new FindingsSelectorExpressionsBuilder()
				.onlyAssessment(severity)
				.onlyCategories(categories)
				.onlyPreCommit(onlyPreCommit)
				.build();

		ImmutableList<FindingsFetchSuccess> successfulResults =
				performPreCommitAnalysis(uploadPaths, reset)
						.stream()
						.map(findingsFetchSuccess -> findingsFetchSuccess.withSelection(
								selectors))
						.collect(ImmutableList.toImmutableList());

		LOGGER.debug("Got {} results.", successfulResults.size());

		return LOGGER.traceExit(successfulResults);
	}

	private ChangeSet determineSelectedChanges(ImmutableList<ResourceReference> selectedPaths,
			EChangeDetectionBehavior changeDetectionBehavior) throws IOException {
		// NO_CHANGE_DETECTION skips opening checkouts, since it uploads every regular file under
		// the paths.
		return switch (changeDetectionBehavior) {
			case AUTO -> withCheckouts(checkoutFactory, selectedPaths,
					checkouts -> determineSelectedChangesInAutoMode(checkouts, selectedPaths,
							notificationService, cause));
			case ONLY_UNCOMMITTED_CHANGES -> withCheckouts(checkoutFactory, selectedPaths,
					checkouts -> determineSelectedChangesInOnlyUncommittedChangesMode(
							checkouts, selectedPaths, notificationService,
							cause));
			case NO_CHANGE_DETECTION -> getAllFiles(selectedPaths);
		};
	}

	/**
	 * AUTO mode: a path is version-controlled if it lies at or below an open checkout root. For
	 * example, with path A inside a checkout and path B outside, B gets a WARNING, and the result
	 * is A's uncommitted changes merged with every file under B. If all paths are versioned, only
	 * uncommitted changes are used. If none are, all files are used and no warning is reported.
	 */
	private static ChangeSet determineSelectedChangesInAutoMode(Collection<ICheckout> checkouts,
			Collection<ResourceReference> selectedPaths, INotificationService notificationService,
			ENotificationCause cause) throws IOException {
		// partition paths into those under version control and those not under version control
		Map<Boolean, List<ResourceReference>> versionControl =
				selectedPaths.stream()
						.collect(Collectors.partitioningBy(
								selectedPath -> isVersionControlled(selectedPath,
										checkouts)));
		List<ResourceReference> pathsUnderVersionControl = versionControl.get(true);
		List<ResourceReference> pathsNotUnderVersionControl = versionControl.get(false);

		// In this branch selectedPaths equals pathsUnderVersionControl, so passing either gives
		// the same result.
		if (pathsNotUnderVersionControl.isEmpty()) {
			return getUncommittedChanges(checkouts, selectedPaths);
		} else if (pathsUnderVersionControl.isEmpty()) {
			return getAllFiles(selectedPaths);
		} else {
			for (ResourceReference pathNotUnderVersionControl : pathsNotUnderVersionControl) {
				notificationService.reportNotification(cause,
						ENotificationSeverity.WARNING,
						new ResourceNotUnderVersionControlNotification(
								pathNotUnderVersionControl));
			}
			return getUncommittedChanges(checkouts, pathsUnderVersionControl)
					.andThen(getAllFiles(pathsNotUnderVersionControl));
		}
	}

	/**
	 * Stricter mode: a single unversioned path produces an ERROR for each such path. The whole
	 * selection then yields an empty ChangeSet, which makes execute return an empty list.
	 */
	private static ChangeSet determineSelectedChangesInOnlyUncommittedChangesMode(
			Collection<ICheckout> checkouts, List<ResourceReference> selectedPaths,
			INotificationService notificationService, ENotificationCause cause) throws IOException {
		List<ResourceReference> pathsNotUnderVersionControl =
				selectedPaths.stream()
						.filter(selectedPath -> !isVersionControlled(selectedPath, checkouts))
						.toList();

		if (!pathsNotUnderVersionControl.isEmpty()) {
			for (ResourceReference pathNotUnderVersionControl : pathsNotUnderVersionControl) {
				notificationService.reportNotification(cause, ENotificationSeverity.ERROR,
						new ResourceNotUnderVersionControlNotification(
								pathNotUnderVersionControl));
			}
			return ChangeSet.EMPTY;
		}

		return getUncommittedChanges(checkouts, selectedPaths);
	}

	/**
	 * Retrieves changed files from VCS checkouts and filters them by selection
	 */
	private static ChangeSet getUncommittedChanges(Collection<ICheckout> openCheckouts,
			Collection<ResourceReference> selectedPaths) throws IOException {
		LOGGER.traceEntry(null, selectedPaths);

		// Starts empty and merges each checkout's uncommitted changes after restricting them to
		// the selected paths.
		ChangeSet uncommittedChanges = ChangeSet.EMPTY;
		try {
			for (ICheckout checkout : openCheckouts) {
				ChangeSet moreUncommittedChanges =
						checkout.getUncommittedChanges().filter(selectedPaths);
				uncommittedChanges = uncommittedChanges.andThen(moreUncommittedChanges);
			}
		} catch (CheckoutException e) {
			// The exception is logged through throwing and rethrown unchanged.
			throw LOGGER.throwing(e);
		}

		return LOGGER.traceExit(uncommittedChanges);
	}

	private static ChangeSet getAllFiles(Collection<ResourceReference> selectedPaths)
			throws IOException {
		LOGGER.traceEntry(null, selectedPaths);

		// A set, so a file reached through overlapping selected paths, such as a directory and a
		// file inside it, is collected once.
		Set<ResourceReference> allFiles = new HashSet<>();
		for (ResourceReference selectedPath : selectedPaths) {
			try {
				// Each selected path is searched for regular files. Each hit is converted to a URI
				// to build its ResourceReference.
				FilesUtils.findFiles(selectedPath.toPath(), Files::isRegularFile).stream()
						.map(Path::toUri)
						.map(ResourceReference::forFile)
						.forEach(allFiles::add);
			} catch (IOException e) {
				throw LOGGER.throwing(e);
			}
		}

		// Every file found goes into the first of the three ChangeSet sets, and the other two stay
		// empty.
		return LOGGER.traceExit(new ChangeSet(allFiles, Collections.emptySet(), Collections.emptySet()));
	}

	private static boolean isVersionControlled(ResourceReference resource,
			Collection<ICheckout> checkouts) {
		// A path whose checkout could not be opened has no root in this collection, so it counts
		// as unversioned.
		return checkouts.stream().anyMatch(checkout -> resource.isAtOrBelow(checkout.getCheckoutRoot()));
	}

	/**
	 * Opens the checkouts for the given paths, computes a result and eventually closes the checkouts again, even if an exception occurred.
	 */
	private static <T> T withCheckouts(ICheckoutFactory checkoutFactory,
			List<ResourceReference> paths,
			ICheckedFunction<Collection<ICheckout>, T, IOException> operation) throws IOException {
		// Opening cannot fail as a whole, because failures for individual paths are skipped inside
		// openCheckouts.
		Collection<ICheckout> checkouts = openCheckouts(checkoutFactory, paths);
		try {
			return operation.apply(checkouts);
		} finally {
			// Runs whether the operation returns or throws, so checkouts are released in both
			// cases.
			closeCheckouts(checkouts);
		}
	}

	private static Collection<ICheckout> openCheckouts(ICheckoutFactory checkoutFactory,
			Collection<ResourceReference> selectedPaths) {
		LOGGER.traceEntry(null, selectedPaths);

		ImmutableList.Builder<ICheckout> openCheckouts = ImmutableList.builder();

		for (ResourceReference selectedPath : selectedPaths) {
			try {
				// An empty Optional means no checkout exists for that path, and nothing is added.
				checkoutFactory.openCheckout(selectedPath).ifPresent(openCheckouts::add);
			} catch (CheckoutException e) {
				// Paths whose checkout cannot be opened are skipped.
				LOGGER.catching(e);
			}
		}

		return LOGGER.traceExit(openCheckouts.build());
	}

	/**
	 * Closes the checkouts one by one in collection order.
	 */
	private static void closeCheckouts(Collection<ICheckout> checkouts) {
		for (ICheckout checkout : checkouts) {
			checkout.close();
		}
	}


	/**
	 * Submits the given files for pre-commit analysis and returns the accumulated results.
	 */
	private ImmutableList<FindingsFetchSuccess> performPreCommitAnalysis(
			Collection<ResourceReference> uploadPaths, boolean reset) {
		AccumulatingFindingsListener accumulator = new AccumulatingFindingsListener();
		// Registered before the task is executed so its results reach the accumulator.
		fetchStateService.addListener(accumulator);
		try {
			// The cache is ignored so results come from this upload, and reset is passed through
			// to the task unchanged.
			taskExecutor.execute(
					FetchFindingsTask.createPreCommitTask(serviceRegistry, uploadPaths, cause,
							ECacheBehaviour.IGNORE, reset));

			// Read after execute returns, so it holds whatever the listener received up to that
			// point.
			return accumulator.getFindingsFetchSuccesses();
		} finally {
			// Removed in finally so the shared service does not keep this listener after a return
			// or an exception.
			fetchStateService.removeListener(accumulator);
		}
	}
}

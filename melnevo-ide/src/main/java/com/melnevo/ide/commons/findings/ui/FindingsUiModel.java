package com.melnevo.ide.commons.findings.ui;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.findings.FindingFetchResult;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The model of the findings UI, consuming the results of findings fetches.
 * <p>
 * It keeps the top-level fetches as {@link IFindingsTreeNode}s; fetches of files below a top-level folder fetch are
 * integrated into that folder's node (see {@link FolderResourceNode#children()}). Events for resources not covered by
 * the currently selected resource are dropped.
 * <p>
 * All updating methods return whether the model changed, so that the refresh can be skipped if it did not.
 */
public final class FindingsUiModel {

	private static final Logger LOGGER = LogManager.getLogger(FindingsUiModel.class);

	/**
	 * While null, coversResource is false for every resource, so all fetch events are dropped.
	 */
	private @Nullable ResourceReference selectedResource;

	/** Insertion-ordered so that the order in which fetches were added is preserved. */
	private final LinkedHashMap<ResourceReference, IFindingsTreeNode> fetches = new LinkedHashMap<>();

	/** @see #selectedResource */
	public synchronized Optional<ResourceReference> getSelectedResource() {
		return Optional.ofNullable(selectedResource);
	}

	/**
	 * Uses the given resource as the (single) new selection - or clears the selection if <code>null</code> - and drops
	 * the currently held fetches.
	 * <p>
	 * It is the caller's responsibility to actually (re-)fetch the new selection - the model only manages state.
	 * <p>
	 * A non-empty node already held for the new selection (top-level or integrated into a folder) is kept.
	 *
	 * @return Whether the selection or the fetches changed.
	 */
	public synchronized boolean useSelectedResource(@Nullable ResourceReference selectedResource) {
		LOGGER.traceEntry(null, selectedResource);
		// Re-selecting the same resource keeps all held fetches.
		if (Objects.equals(this.selectedResource, selectedResource)) {
			return LOGGER.traceExit(false);
		}
		// This must run before the selection is reassigned. closestContainingFolderNode returns
		// null for a resource equal to the selection, so the lookup would miss nodes integrated
		// into folders.
		IFindingsTreeNode staleSelected = cachedNode(selectedResource);
		this.selectedResource = selectedResource;
		fetches.clear();
		if (staleSelected != null) {
			// A node found as a folder's child becomes a top-level node of the new selection.
			// selectedResource is non-null here, since cachedNode returns null for null.
			fetches.put(selectedResource, staleSelected);
		}
		return LOGGER.traceExit(true);
	}

	/**
	 * Registers the start of a fetch of the given resource - either as a top-level fetch, or integrated into its
	 * closest containing folder fetch.
	 *
	 * @return Whether the model changed.
	 */
	public synchronized boolean onFetchStarted(ResourceReference fetchResource) {
		LOGGER.traceEntry(null, fetchResource);
		if (!coversResource(fetchResource)) {
			LOGGER.debug("Dropping fetch-started event for resource not covered by selection: {}", fetchResource);
			return LOGGER.traceExit(false);
		}
		// A file below a held folder node gets no top-level node of its own. Its fetch is merged
		// into the innermost such folder.
		FolderResourceNode closestFolderNode = closestContainingFolderNode(fetchResource);
		if (closestFolderNode != null) {
			return LOGGER.traceExit(integrateFileFetch(closestFolderNode, fetchResource, null));
		}
		IFindingsTreeNode existing = fetches.get(fetchResource);
		// A repeated start while already loading leaves the model unchanged, so no refresh is
		// triggered.
		if (existing != null && existing.state() == EFetchState.IN_PROGRESS) {
			return LOGGER.traceExit(false);
		}
		// Passing the existing node keeps its content visible while it is marked pending.
		fetches.put(fetchResource, createTopLevelNode(fetchResource, null, existing));
		return LOGGER.traceExit(true);
	}

	/** @return Whether the model changed. */
	public synchronized boolean onFetchSucceeded(ResourceReference fetchResource, FindingsFetchSuccess result) {
		LOGGER.traceEntry(null, fetchResource, result);
		boolean changed = putFetchResult(fetchResource, result);
		return LOGGER.traceExit(changed);
	}

	/** @return Whether the model changed. */
	public synchronized boolean onFetchFailed(ResourceReference fetchResource, FindingsFetchFailure result) {
		LOGGER.traceEntry(null, fetchResource, result);
		boolean changed = putFetchResult(fetchResource, result);
		return LOGGER.traceExit(changed);
	}

	private boolean putFetchResult(ResourceReference fetchResource, FindingFetchResult result) {
		if (!coversResource(fetchResource)) {
			LOGGER.debug("Dropping fetch-result event for resource not covered by selection: {}", fetchResource);
			return false;
		}
		FolderResourceNode closestFolderNode = closestContainingFolderNode(fetchResource);
		if (closestFolderNode != null) {
			return integrateFileFetch(closestFolderNode, fetchResource, result);
		}
		IFindingsTreeNode existingNode = fetches.get(fetchResource);
		IFindingsTreeNode newNode = createTopLevelNode(fetchResource, result, existingNode);
		// Nodes are records, so this compares by value and skips the refresh if the result changes
		// nothing.
		if (newNode.equals(existingNode)) {
			return false;
		}
		fetches.put(fetchResource, newNode);
		// A failed folder fetch keeps the top-level file nodes below it, since the folder may lack
		// their current findings.
		if (newNode instanceof FolderResourceNode && newNode.state() == EFetchState.SUCCEEDED) {
			// the successful folder fetch covers all files below it, so their separate top-level nodes are dropped
			integrateCoveredFiles(fetchResource);
		}
		return true;
	}

	private void integrateCoveredFiles(ResourceReference folder) {
		// Removing from the key set removes the entries from the map. The folder itself is never a
		// file, so it stays.
		fetches.keySet().removeIf(resource -> resource.isFile() && resource.isAtOrBelow(folder));
	}

	private static IFindingsTreeNode createTopLevelNode(ResourceReference fetchResource,
			@Nullable FindingFetchResult result, @Nullable IFindingsTreeNode existing) {
		// A restarted fetch keeps the existing content, marked pending.
		if (existing != null && result == null) {
			return existing.markPending();
		}
		// On failure, non-empty existing content wins over the failure's previous-commit findings.
		// An empty existing node is rebuilt from the failure.
		if (existing != null && result instanceof FindingsFetchFailure failure && !existing.isEmpty()) {
			return existing.markFailed(FetchFailure.of(failure));
		}
		if (fetchResource.isFile()) {
			return FileResourceNode.create(fetchResource, result);
		}
		return FolderResourceNode.create(fetchResource, result);
	}

	private boolean integrateFileFetch(FolderResourceNode folder, ResourceReference fileResource,
			@Nullable FindingFetchResult fileResult) {
		FolderResourceNode updated = folder.withIntegratedFileFetch(fileResource, fileResult);
		if (updated.equals(folder)) {
			return false;
		}
		// Re-putting an existing key keeps its insertion position in the LinkedHashMap, so the
		// folder keeps its place.
		fetches.put(folder.localResource(), updated);
		return true;
	}

	/**
	 * The innermost top-level folder node containing the given file; <code>null</code> for folders, for the selected
	 * resource itself and for files outside of all held folder nodes.
	 */
	private @Nullable FolderResourceNode closestContainingFolderNode(ResourceReference fetchResource) {
		// The selected file itself is always held as a top-level node, never integrated into a
		// folder.
		if (!fetchResource.isFile() || fetchResource.equals(selectedResource)) {
			return null;
		}
		return fetches.values().stream().filter(FolderResourceNode.class::isInstance)
				.map(FolderResourceNode.class::cast)
				.filter(folder -> fetchResource.isAtOrBelow(folder.localResource()))
				.reduce((left, right) -> left.localResource().isAtOrBelow(right.localResource()) ? left : right)
				.orElse(null);
	}

	/**
	 * The non-empty node - from a top-level fetch or integrated into a folder fetch - held for the given resource, if
	 * any.
	 */
	private @Nullable IFindingsTreeNode cachedNode(@Nullable ResourceReference selectedResource) {
		if (selectedResource == null) {
			return null;
		}
		IFindingsTreeNode topLevel = fetches.get(selectedResource);
		if (topLevel != null && !topLevel.isEmpty()) {
			// covers the selection itself being a folder and the selection of a single file
			return topLevel;
		}
		if (!selectedResource.isFile()) {
			return null;
		}
		FolderResourceNode folder = closestContainingFolderNode(selectedResource);
		if (folder == null) {
			return null;
		}
		// An empty child is not reused as a cached node.
		return folder.children().stream()
				.filter(child -> child.localResource().equals(selectedResource))
				.filter(child -> !child.isEmpty())
				.findFirst()
				.orElse(null);
	}

	public synchronized ImmutableSet<IFindingsTreeNode> getFetches() {
		// A snapshot, so callers can iterate without holding the lock.
		return ImmutableSet.copyOf(fetches.values());
	}

	public synchronized Optional<IFindingsTreeNode> getFetch(ResourceReference fetchResource) {
		return Optional.ofNullable(fetches.get(fetchResource));
	}

	public synchronized boolean isAnyFetchPending() {
		return fetches.values().stream().anyMatch(FindingsUiModel::isPending);
	}

	private static boolean isPending(IFindingsTreeNode node) {
		if (node.state() == EFetchState.IN_PROGRESS) {
			return true;
		}
		// A folder also counts as pending while any integrated file fetch is loading.
		return node instanceof FolderResourceNode folder && folder.hasPendingFileFetch();
	}

	public synchronized boolean isAnyFetchTruncated() {
		return fetches.values().stream().filter(FolderResourceNode.class::isInstance)
				.map(FolderResourceNode.class::cast)
				.anyMatch(FolderResourceNode::truncated);
	}

	/**
	 * Clears the currently held fetches.
	 *
	 * @return Whether a non-empty set of fetches was cleared.
	 */
	public synchronized boolean clearFetches() {
		LOGGER.traceEntry();
		if (fetches.isEmpty()) {
			return LOGGER.traceExit(false);
		}
		fetches.clear();
		return LOGGER.traceExit(true);
	}

	/**
	 * Whether the given resource is part of the currently selected resource's coverage, i.e. is the selected file or
	 * lies at or below the selected folder.
	 */
	@VisibleForTesting
	synchronized boolean coversResource(@Nullable ResourceReference fetchResource) {
		if (fetchResource == null) {
			return false;
		}
		if (selectedResource == null) {
			return false;
		}
		// A folder covers itself and everything below it. A file covers only itself.
		if (selectedResource.isFolder()) {
			return fetchResource.isAtOrBelow(selectedResource);
		}
		return selectedResource.equals(fetchResource);
	}
}

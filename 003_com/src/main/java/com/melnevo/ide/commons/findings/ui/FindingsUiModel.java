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
 * Synchronized mutable model of the findings fetches for the selected resource (file or folder).
 * <p>
 * Only fetches of resources covered by the selection are kept. File fetches below a folder that already has a node are
 * integrated into that folder node instead of being kept as own top-level nodes.
 */
public final class FindingsUiModel {

	private static final Logger LOGGER = LogManager.getLogger(FindingsUiModel.class);

	private @Nullable ResourceReference selectedResource;

	/**
	 * Top-level nodes of the started, succeeded and failed fetches covered by the selection, keyed by their fetch
	 * resource.
	 */
	private final LinkedHashMap<ResourceReference, IFindingsTreeNode> fetches = new LinkedHashMap<>();

	public synchronized Optional<ResourceReference> getSelectedResource() {
		return Optional.ofNullable(selectedResource);
	}

	/**
	 * Marks the given {@code resource} (a file or a folder) as selected. Clears all existing fetches, but keeps a
	 * non-empty stored node of the new selection, if there is one.
	 *
	 * @return whether the selection changed.
	 */
	public synchronized boolean useSelectedResource(@Nullable ResourceReference resource) {
		LOGGER.traceEntry(null, resource);
		// Reselecting the same resource keeps every fetch and reports no change.
		if (Objects.equals(selectedResource, resource)) {
			return LOGGER.traceExit(false);
		}
		// Must run before the selection and the map change. The lookup may find a child inside a
		// folder node about to be cleared, and it compares against the old selection.
		var staleSelected = cachedNode(resource);
		selectedResource = resource;
		fetches.clear();
		if (staleSelected != null) {
			// A file child taken from a folder node becomes a top-level node of the new selection.
			fetches.put(resource, staleSelected);
		}
		return LOGGER.traceExit(true);
	}

	/** Integrates a started fetch for the given resource into the tree. */
	public synchronized boolean onFetchStarted(ResourceReference fetchResource) {
		LOGGER.traceEntry(null, fetchResource);
		if (!coversResource(fetchResource)) {
			LOGGER.debug("Dropping fetch-started event for resource not covered by selection: {}", fetchResource);
			return LOGGER.traceExit(false);
		}
		// A file fetch below a stored folder goes into that folder instead of becoming a second
		// top-level node.
		var closestFolderNode = closestContainingFolderNode(fetchResource);
		if (closestFolderNode != null) {
			return LOGGER.traceExit(integrateFileFetch(closestFolderNode, fetchResource, null));
		}
		var existing = fetches.get(fetchResource);
		// A repeated start for an already pending node changes nothing.
		if (existing != null && existing.state() == EFetchState.IN_PROGRESS) {
			return LOGGER.traceExit(false);
		}
		// An existing finished node keeps its data and is only marked pending.
		fetches.put(fetchResource, createTopLevelNode(fetchResource, null, existing));
		return LOGGER.traceExit(true);
	}

	/** Integrates a succeeded fetch for the given resource into the tree. */
	public synchronized boolean onFetchSucceeded(ResourceReference fetchResource, FindingsFetchSuccess result) {
		LOGGER.traceEntry(null, fetchResource, result);
		boolean changed = putFetchResult(fetchResource, result);
		return LOGGER.traceExit(changed);
	}

	/** Integrates a failed fetch for the given resource into the tree. */
	public synchronized boolean onFetchFailed(ResourceReference fetchResource, FindingsFetchFailure result) {
		LOGGER.traceEntry(null, fetchResource, result);
		boolean changed = putFetchResult(fetchResource, result);
		return LOGGER.traceExit(changed);
	}

	/**
	 * Integrates a fetch result into the tree. A file result is integrated into the closest containing folder node, if
	 * there is one. Otherwise, the fetch is stored as a top-level node. A succeeded folder fetch replaces the top-level
	 * file nodes it covers.
	 *
	 * @return true if the model changed
	 */
	private boolean putFetchResult(ResourceReference fetchResource, FindingFetchResult result) {
		if (!coversResource(fetchResource)) {
			LOGGER.debug("Dropping fetch-result event for resource not covered by selection: {}", fetchResource);
			return false;
		}
		var closestFolderNode = closestContainingFolderNode(fetchResource);
		if (closestFolderNode != null) {
			return integrateFileFetch(closestFolderNode, fetchResource, result);
		}

		var existingNode = fetches.get(fetchResource);
		var newNode = createTopLevelNode(fetchResource, result, existingNode);
		// Records compare by value, so an identical result reports no change.
		if (newNode.equals(existingNode)) {
			return false;
		}

		fetches.put(fetchResource, newNode);
		// Only a succeeded folder replaces the covered file nodes, since a pending or failed
		// folder may lack their findings. The folder key itself stays because only files are
		// removed.
		if (newNode instanceof FolderResourceNode && newNode.state() == EFetchState.SUCCEEDED) {
			integrateCoveredFiles(fetchResource);
		}
		return true;
	}

	/** Removes standalone file trees now represented by the succeeded covering container tree. */
	private void integrateCoveredFiles(ResourceReference folder) {
		fetches.keySet().removeIf(resource -> resource.isFile() && resource.isAtOrBelow(folder));
	}

	/**
	 * Creates the top-level node for one fetch result. A started fetch keeps the data of an existing node. A failed
	 * fetch keeps the data of an existing non-empty node. Otherwise, a new file or folder node is built from the
	 * result.
	 */
	private static IFindingsTreeNode createTopLevelNode(ResourceReference resource,
			@Nullable FindingFetchResult result, @Nullable IFindingsTreeNode existing) {
		if (existing != null && result == null) {
			return existing.markPending();
		}
		// A failed refetch keeps displayed data with the error attached. An empty existing node is
		// rebuilt from the failure instead, which carries the previous commit's findings.
		if (existing != null && result instanceof FindingsFetchFailure failure && !existing.isEmpty()) {
			return existing.markFailed(FetchFailure.of(failure));
		}
		if (resource.isFile()) {
			return FileResourceNode.create(resource, result);
		}
		return FolderResourceNode.create(resource, result);
	}

	/** Integrates a file result into the existing covering folder tree. */
	private boolean integrateFileFetch(FolderResourceNode folder, ResourceReference fileResource,
			@Nullable FindingFetchResult result) {
		var updated = folder.withIntegratedFileFetch(fileResource, result);
		if (updated.equals(folder)) {
			return false;
		}
		// Putting under the existing key keeps the folder's position in the insertion-ordered map.
		fetches.put(folder.localResource(), updated);
		return true;
	}

	/**
	 * Finds the closest containing folder node for the given file, or {@code null} if there is none or the file is the
	 * selected resource itself.
	 */
	private @Nullable FolderResourceNode closestContainingFolderNode(ResourceReference fetchResource) {
		// A fetch of the selected file itself always stays a top-level node.
		if (!fetchResource.isFile() || fetchResource.equals(selectedResource)) {
			return null;
		}

		// Of all containing folders, the reduce keeps the deepest. For a/b/c.txt, folder a/b wins
		// over a.
		return fetches.values().stream().filter(FolderResourceNode.class::isInstance)
				.map(FolderResourceNode.class::cast)
				.filter(folder -> fetchResource.isAtOrBelow(folder.localResource()))
				.reduce((left, right) -> left.localResource().isAtOrBelow(right.localResource()) ? left : right)
				.orElse(null);
	}

	/**
	 * Finds a non-empty stored node for the given resource, either as top-level node or as a file child of the closest
	 * containing folder node.
	 */
	private @Nullable IFindingsTreeNode cachedNode(@Nullable ResourceReference resource) {
		if (resource == null) {
			return null;
		}

		var topLevel = fetches.get(resource);
		if (topLevel != null && !topLevel.isEmpty()) {
			return topLevel;
		}
		// Folders are stored only as top-level nodes, so only a file can be found as a child.
		if (!resource.isFile()) {
			return null;
		}

		var folder = closestContainingFolderNode(resource);
		if (folder == null) {
			return null;
		}
		return folder.children().stream().filter(child -> child.localResource().equals(resource))
				.filter(child -> !child.isEmpty()).findFirst().orElse(null);
	}

	/**
	 * @return unmodifiable copy of the top-level nodes.
	 */
	public synchronized ImmutableSet<IFindingsTreeNode> getFetches() {
		return ImmutableSet.copyOf(fetches.values());
	}

	/**
	 * @return the top-level node of the given {@code fetchResource}, if there is one.
	 */
	public synchronized Optional<IFindingsTreeNode> getFetch(ResourceReference fetchResource) {
		return Optional.ofNullable(fetches.get(fetchResource));
	}

	/** @return true if there is at least one fetch in progress. */
	public synchronized boolean isAnyFetchPending() {
		return fetches.values().stream().anyMatch(FindingsUiModel::isPending);
	}

	/** A tree is pending while its container or any of its file fetches is in progress. */
	private static boolean isPending(IFindingsTreeNode node) {
		if (node.state() == EFetchState.IN_PROGRESS) {
			return true;
		}
		// A succeeded folder still counts as pending while one of its file children is refetched.
		return node instanceof FolderResourceNode folder && folder.hasPendingFileFetch();
	}

	/** @return true if any folder fetch was truncated. */
	public synchronized boolean isAnyFetchTruncated() {
		return fetches.values().stream().filter(FolderResourceNode.class::isInstance)
				.map(FolderResourceNode.class::cast).anyMatch(FolderResourceNode::truncated);
	}

	/** @return true if the model changed. */
	public synchronized boolean clearFetches() {
		LOGGER.traceEntry();
		if (fetches.isEmpty()) {
			return LOGGER.traceExit(false);
		}
		fetches.clear();
		return LOGGER.traceExit(true);
	}

	/**
	 * @return true if the given {@code resource} is at or below the selected folder, or equals the selected file.
	 */
	@VisibleForTesting
	synchronized boolean coversResource(@Nullable ResourceReference resource) {
		if (resource == null) {
			return false;
		}
		if (selectedResource == null) {
			return false;
		}
		// A folder selection covers its subtree. A file selection covers only that file, so folder
		// fetches are then dropped.
		if (selectedResource.isFolder()) {
			return resource.isAtOrBelow(selectedResource);
		}
		return selectedResource.equals(resource);
	}
}

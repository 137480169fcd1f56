package com.melnevo.ide.commons.findings.ui;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.findings.FileAnalysisWarning;
import com.melnevo.ide.commons.findings.FindingFetchResult;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A folder row of the findings tree, integrating the status of its own fetch and of all of its contained per-file
 * fetches.
 *
 * @param children     The file nodes of this folder, one per file with findings or warnings, plus those of integrated
 *                     per-file fetches.
 * @param fetchFailure The failure of this folder's fetch, if it failed.
 * @param truncated    Whether this folder fetch's result was truncated.
 */
public record FolderResourceNode(
        ResourceReference localResource,
        EFetchState state,
        boolean truncated,
        int totalFindingsCount,
        int shownFindingsCount,
        ImmutableList<FileResourceNode> children,
        @Nullable FetchFailure fetchFailure) implements IFindingsTreeNode {

	/**
	 * Children are not checked to lie below this folder.
	 */
	public FolderResourceNode {
		Preconditions.checkNotNull(localResource);
		Preconditions.checkArgument(localResource.isFolder());
		Preconditions.checkNotNull(state);
		Preconditions.checkNotNull(children);
	}

	/**
	 * Creates a folder node from the given fetch result.
	 * <ul>
	 * <li>A successful folder fetch maps to its findings and file-specific warnings, grouped by file.</li>
	 * <li>A failed folder fetch maps to its findings of a previous commit, likewise grouped by file.</li>
	 * </ul>
	 *
	 * @param localResource The local resource this node represents.
	 * @param result        The outcome of the latest fetch of this folder; <code>null</code> if the folder is loading,
	 *                      but no fetch of the folder itself completed yet, which yields an empty loading node.
	 */
	public static FolderResourceNode create(ResourceReference localResource, @Nullable FindingFetchResult result) {
		if (result == null) {
			// An empty loading node with zero counts, which isEmpty reports as empty.
			return new FolderResourceNode(localResource, EFetchState.IN_PROGRESS, false, 0, 0, ImmutableList.of(), null);
		}
		EFetchState state = result.map(success -> EFetchState.SUCCEEDED, failure -> EFetchState.FAILED);
		boolean truncated = result.map(FindingsFetchSuccess::isTruncated, failure -> false);
		// A failed fetch is never truncated, so its total is just the number of previous-commit
		// findings.
		int totalFindingsCount = result.map(FindingsFetchSuccess::getTotalFindingsCount,
				failure -> failure.getFindingsOfPreviousCommit().size());
		FetchFailure fetchFailure = result.map(success -> null, FetchFailure::of);
		ImmutableList<FileResourceNode> children = fileNodesOf(result, state);
		// With a truncated result, this can be below totalFindingsCount.
		int shownFindingsCount = children.stream().mapToInt(child -> child.findings().size()).sum();
		return new FolderResourceNode(localResource, state, truncated, totalFindingsCount, shownFindingsCount, children,
				fetchFailure);
	}

	/** Whether a per-file fetch of one of the contained files is loading. */
	public boolean hasPendingFileFetch() {
		return children.stream().anyMatch(child -> child.state() == EFetchState.IN_PROGRESS);
	}

	@Override
	public FolderResourceNode markPending() {
		// Children and counts stay visible while loading. Only the failure is cleared.
		return new FolderResourceNode(localResource, EFetchState.IN_PROGRESS, truncated, totalFindingsCount,
				shownFindingsCount, children, null);
	}

	@Override
	public FolderResourceNode markFailed(FetchFailure fetchFailure) {
		return new FolderResourceNode(localResource, EFetchState.FAILED, truncated, totalFindingsCount,
				shownFindingsCount, children, fetchFailure);
	}

	@Override
	public boolean isEmpty() {
		// This ignores the counts and state, so a loading or failed folder without children is
		// empty.
		return children.isEmpty();
	}

	/**
	 * Returns this node with the given file's node replaced by the outcome of its per-file fetch, or removed if a
	 * successful fetch left nothing to display. An existing child keeps its position; a new one is appended.
	 *
	 * @param fileResult The outcome of the file's fetch; <code>null</code> if a fetch of the file started.
	 */
	public FolderResourceNode withIntegratedFileFetch(ResourceReference fileResource, @Nullable FindingFetchResult fileResult) {
		// Retain their relative position among each other
		LinkedHashMap<ResourceReference, FileResourceNode> localResourceMapping = new LinkedHashMap<>();
		// Keyed by local resource so that the integrated file replaces its child in place instead
		// of being appended again.
		for (FileResourceNode child : children) {
			localResourceMapping.put(child.localResource(), child);
		}
		FileResourceNode integrated = integrateFileFetch(localResourceMapping.get(fileResource), fileResource,
				fileResult);
		// A successful fetch with nothing to show removes the child. A loading or failed child is
		// kept even when empty.
		if (childShouldRender(integrated)) {
			localResourceMapping.put(fileResource, integrated);
		} else {
			localResourceMapping.remove(fileResource);
		}
		ImmutableList<FileResourceNode> newChildren = ImmutableList.copyOf(localResourceMapping.values());
		int newShownFindingsCount = newChildren.stream().mapToInt(child -> child.findings().size()).sum();
		// The folder's own state and failure are unchanged. The total is raised so it never drops
		// below the shown count. Example: total 3, shown rising from 3 to 7 gives total 7.
		return new FolderResourceNode(localResource, state, truncated,
				Math.max(totalFindingsCount, newShownFindingsCount), newShownFindingsCount, newChildren, fetchFailure);
	}

	/**
	 * @param fileResult The outcome of the file's fetch; <code>null</code> if a fetch of the file started.
	 */
	private static FileResourceNode integrateFileFetch(@Nullable FileResourceNode existing,
			ResourceReference fileResource, @Nullable FindingFetchResult fileResult) {
		// A restarted file fetch keeps the child's content, marked pending.
		if (fileResult == null && existing != null) {
			return existing.markPending();
		}
		// Non-empty existing content wins over the failure's previous-commit findings.
		if (fileResult instanceof FindingsFetchFailure failure && existing != null && !existing.isEmpty()) {
			return existing.markFailed(FetchFailure.of(failure));
		}
		// With a null result and no existing child, this yields an empty loading node.
		return FileResourceNode.create(fileResource, fileResult);
	}

	/** Whether a file node is displayed: a successful one only if it carries findings or warnings. */
	private static boolean childShouldRender(FileResourceNode child) {
		return child.state() != EFetchState.SUCCEEDED
				|| !child.findings().isEmpty() || !child.fileAnalysisWarnings().isEmpty();
	}

	private static ImmutableList<FileResourceNode> fileNodesOf(FindingFetchResult result,
			EFetchState inheritedState) {
		// Insertion order keeps files in the order of their first finding in the result.
		LinkedHashMap<ResourceReference, List<IdeFinding>> findingsByLocal = new LinkedHashMap<>();
		// only successful fetches carry file-specific warnings
		LinkedHashMap<ResourceReference, List<FileAnalysisWarning>> warningsByLocal = new LinkedHashMap<>();
		result.match(
				success -> {
					for (IdeFinding finding : success.getFindings()) {
						findingsByLocal.computeIfAbsent(finding.getLocalResource(), ignored -> new ArrayList<>())
								.add(finding);
					}
					for (FileAnalysisWarning warning : success.getFileSpecificWarnings()) {
						warningsByLocal.computeIfAbsent(warning.getLocalResource(), ignored -> new ArrayList<>())
								.add(warning);
					}
				},
				failure -> {
					for (IdeFinding stale : failure.getFindingsOfPreviousCommit()) {
						findingsByLocal.computeIfAbsent(stale.getLocalResource(), ignored -> new ArrayList<>())
								.add(stale);
					}
				});
		LinkedHashMap<ResourceReference, FileResourceNode> byLocal = new LinkedHashMap<>();
		// Files with findings come first, then warning-only files are appended. computeIfAbsent
		// keeps nodes that already hold both findings and warnings.
		findingsByLocal.forEach((local, findings) -> byLocal.put(local,
				FileResourceNode.of(local, ImmutableSet.copyOf(findings),
						ImmutableSet.copyOf(warningsByLocal.getOrDefault(local, List.of())), inheritedState, null)));
		warningsByLocal.forEach((local, warnings) -> byLocal.computeIfAbsent(local,
				ignored -> FileResourceNode.of(local, ImmutableSet.of(), ImmutableSet.copyOf(warnings),
						inheritedState, null)));
		return ImmutableList.copyOf(byLocal.values());
	}
}

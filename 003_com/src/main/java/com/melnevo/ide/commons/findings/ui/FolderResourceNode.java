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
 * Tree node of a folder with one file child per file that has findings or file specific analysis warnings.
 */
public record FolderResourceNode(ResourceReference localResource, EFetchState state, boolean truncated,
								 int totalFindingsCount, int shownFindingsCount,
								 ImmutableList<FileResourceNode> children,
								 @Nullable FetchFailure fetchFailure) implements IFindingsTreeNode {

	/**
	 * Unlike file nodes, the counts and children are not cross-checked here.
	 */
	public FolderResourceNode {
		Preconditions.checkNotNull(localResource);
		Preconditions.checkArgument(localResource.isFolder());
		Preconditions.checkNotNull(state);
		Preconditions.checkNotNull(children);
	}

	/**
	 * Builds the entire covering container tree from the published {@code result}. A {@code null} {@code result} means
	 * that the fetch is still in progress and the node carries no findings yet.
	 */
	public static FolderResourceNode create(ResourceReference localResource, @Nullable FindingFetchResult result) {
		if (result == null) {
			return new FolderResourceNode(localResource, EFetchState.IN_PROGRESS, false, 0, 0, ImmutableList.of(),
					null);
		}
		var state = result.map(success -> EFetchState.SUCCEEDED, failure -> EFetchState.FAILED);
		// A failure is never truncated, and its total is the number of stale findings.
		var truncated = result.map(FindingsFetchSuccess::isTruncated, failure -> false);
		var totalFindingsCount = result.map(FindingsFetchSuccess::getTotalFindingsCount,
				failure -> failure.getFindingsOfPreviousCommit().size());
		var fetchFailure = result.map(success -> (FetchFailure) null, FetchFailure::of);

		// Children inherit the folder's state, so a failed folder shows failed file nodes.
		var children = fileNodesOf(result, state);
		// Counts findings only. Warnings do not contribute.
		var shownFindingsCount = children.stream().mapToInt(child -> child.findings().size()).sum();
		return new FolderResourceNode(localResource, state, truncated, totalFindingsCount, shownFindingsCount, children,
				fetchFailure);
	}

	/** @return true while any of the covered file fetches is still in progress. */
	public boolean hasPendingFileFetch() {
		return children.stream().anyMatch(child -> child.state() == EFetchState.IN_PROGRESS);
	}

	@Override
	public FolderResourceNode markPending() {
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
		return children.isEmpty();
	}

	/**
	 * Integrates the fetch of the covered file resource {@code fileResource} into the container tree. A {@code null}
	 * {@code fileResult} means that the file fetch is in progress. An existing file child with displayed content keeps
	 * it while pending or failed. A succeeded fetch which produced no findings or warnings is absent from the tree.
	 */
	public FolderResourceNode withIntegratedFileFetch(ResourceReference fileResource,
			@Nullable FindingFetchResult fileResult) {
		// The insertion-ordered map keeps the child order. An updated child keeps its position,
		// and a new one is appended.
		LinkedHashMap<ResourceReference, FileResourceNode> localResourceMapping = new LinkedHashMap<>();
		for (var child : children) {
			localResourceMapping.put(child.localResource(), child);
		}
		var integrated = integrateFileFetch(localResourceMapping.get(fileResource), fileResource, fileResult);
		// A succeeded empty child is removed, so a file whose findings all vanished leaves the
		// tree.
		if (childShouldRender(integrated)) {
			localResourceMapping.put(fileResource, integrated);
		} else {
			localResourceMapping.remove(fileResource);
		}

		var newChildren = ImmutableList.copyOf(localResourceMapping.values());
		var newShownFindingsCount = newChildren.stream().mapToInt(child -> child.findings().size()).sum();
		// The total is raised to at least the shown count, because refetched files may add
		// findings. A total of 5 with 7 now shown gives 7. State and failure of the folder stay
		// unchanged.
		return new FolderResourceNode(localResource, state, truncated,
				Math.max(totalFindingsCount, newShownFindingsCount), newShownFindingsCount, newChildren, fetchFailure);
	}

	/** Integrates a file fetch result into the existing file child, if any. */
	private static FileResourceNode integrateFileFetch(@Nullable FileResourceNode existing,
			ResourceReference fileResource, @Nullable FindingFetchResult fileResult) {
		// Without an existing child, a pending file gets a new empty node that is still rendered.
		if (fileResult == null && existing != null) {
			return existing.markPending();
		}
		// A failure replaces an empty or absent child with a node of the previous commit's
		// findings.
		if (fileResult instanceof FindingsFetchFailure failure && existing != null && !existing.isEmpty()) {
			return existing.markFailed(FetchFailure.of(failure));
		}
		return FileResourceNode.create(fileResource, fileResult);
	}

	/** A succeeded empty child is invisible noise. Pending and failed children are always rendered. */
	private static boolean childShouldRender(FileResourceNode child) {
		return child.state() != EFetchState.SUCCEEDED || !child.findings().isEmpty()
				|| !child.fileAnalysisWarnings().isEmpty();
	}

	/**
	 * Computes the file nodes the given {@code result} provides and propagates the given {@code inheritedState}. A
	 * failed result yields the findings of the previous commit, which have no warnings. Each resulting node covers
	 * exactly one file; files with findings come first, followed by files with only warnings.
	 */
	private static ImmutableList<FileResourceNode> fileNodesOf(FindingFetchResult result, EFetchState inheritedState) {
		var findingsByLocal = new LinkedHashMap<ResourceReference, List<IdeFinding>>();
		var warningsByLocal = new LinkedHashMap<ResourceReference, List<FileAnalysisWarning>>();
		// A success provides findings and warnings. A failure provides only the findings of the
		// previous commit.
		result.match(success -> {
			for (var finding : success.getFindings()) {
				findingsByLocal.computeIfAbsent(finding.getLocalResource(), ignored -> new ArrayList<>()).add(finding);
			}
			for (var warning : success.getFileSpecificWarnings()) {
				warningsByLocal.computeIfAbsent(warning.getLocalResource(), ignored -> new ArrayList<>()).add(warning);
			}
		}, failure -> {
			for (var stale : failure.getFindingsOfPreviousCommit()) {
				findingsByLocal.computeIfAbsent(stale.getLocalResource(), ignored -> new ArrayList<>()).add(stale);
			}
		});

		var byLocal = new LinkedHashMap<ResourceReference, FileResourceNode>();
		// Files with findings are added first and take their warnings along.
		findingsByLocal.forEach((local, findings) -> byLocal.put(local,
				FileResourceNode.of(local, ImmutableSet.copyOf(findings),
						ImmutableSet.copyOf(warningsByLocal.getOrDefault(local, List.of())), inheritedState, null)));
		// computeIfAbsent appends only warning-only files and skips those already added.
		warningsByLocal.forEach((local, warnings) -> byLocal.computeIfAbsent(local,
				ignored -> FileResourceNode.of(local, ImmutableSet.of(), ImmutableSet.copyOf(warnings), inheritedState,
						null)));
		return ImmutableList.copyOf(byLocal.values());
	}
}

/*
 * Builds the immutable tree node for one file from its fetch result and keeps only the findings
 * and warnings that belong to that file. The compact constructor checks every node: findings need
 * a remote resource, and each finding and warning must belong to this local file. create maps a
 * result to a state, failure details and filtered data, then hands them to of, which derives the
 * remote resource and builds the node. markPending and markFailed copy the data and change only
 * the state and failure.
 */
package com.melnevo.ide.commons.findings.ui;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.findings.FileAnalysisWarning;
import com.melnevo.ide.commons.findings.FindingFetchResult;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;
import com.melnevo.ide.commons.findings.FindingsFetchSuccess;
import com.melnevo.ide.commons.findings.IdeFinding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Tree node of a single file with its findings and file specific analysis warnings.
 */
public record FileResourceNode(ResourceReference localResource, @Nullable RemoteResourceReference remoteResource,
							   ImmutableSet<IdeFinding> findings,
							   ImmutableSet<FileAnalysisWarning> fileAnalysisWarnings, EFetchState state,
							   @Nullable FetchFailure fetchFailure) implements IFindingsTreeNode {

	public FileResourceNode {
		Preconditions.checkNotNull(localResource);
		Preconditions.checkArgument(localResource.isFile());
		Preconditions.checkNotNull(state);
		// Warnings may still be present without a remote resource, because only findings are
		// checked here.
		Preconditions.checkArgument(remoteResource != null || findings.isEmpty(),
				"A file node without a remote resource cannot carry findings");
		if (remoteResource != null) {
			Preconditions.checkArgument(
					findings.stream().map(IdeFinding::getLocalResource).allMatch(localResource::equals));
			Preconditions.checkArgument(
					findings.stream().map(IdeFinding::getRemoteResource).allMatch(remoteResource::equals));
		}
		// Warnings are checked against the local file whether or not a remote resource is known.
		Preconditions.checkArgument(fileAnalysisWarnings.stream().map(FileAnalysisWarning::getLocalResource)
				.allMatch(localResource::equals));
	}

	/**
	 * Creates the file node for the given local {@code localResource}. The inputs are determined from the published
	 * {@code result} of the fetch for this file. A {@code null} {@code result} means that the fetch for this file is
	 * still in progress.
	 */
	public static FileResourceNode create(ResourceReference localResource, @Nullable FindingFetchResult result) {
		// A fetch still running gives an empty node with no remote resource, which the constructor
		// accepts because it has no findings.
		if (result == null) {
			return FileResourceNode.of(localResource, ImmutableSet.of(), ImmutableSet.of(), EFetchState.IN_PROGRESS,
					null);
		}
		var state = result.map(success -> EFetchState.SUCCEEDED, failure -> EFetchState.FAILED);
		var fetchFailure = result.map(success -> (FetchFailure) null, FetchFailure::of);
		// A failed fetch shows the findings of the previous commit. A result with findings for
		// files A and B yields only A's findings when building the node for A.
		var findings = result.map(FindingsFetchSuccess::getFindings, FindingsFetchFailure::getFindingsOfPreviousCommit)
				.stream().filter(finding -> finding.getLocalResource().equals(localResource))
				.collect(ImmutableSet.toImmutableSet());
		// A failure carries no file warnings, so a failed node has only stale findings.
		var warnings = result.map(FindingsFetchSuccess::getFileSpecificWarnings, failure -> List.<FileAnalysisWarning>of())
				.stream().filter(warning -> warning.getLocalResource().equals(localResource))
				.collect(ImmutableSet.toImmutableSet());
		return FileResourceNode.of(localResource, findings, warnings, state, fetchFailure);
	}

	static FileResourceNode of(ResourceReference localResource, ImmutableSet<IdeFinding> findings,
							   ImmutableSet<FileAnalysisWarning> fileAnalysisWarnings, EFetchState state,
							   @Nullable FetchFailure fetchFailure) {
		// The remote resource comes from the first finding, otherwise from the first warning, and
		// is null when both sets are empty.
		var remoteResource = remoteResourceOf(findings, fileAnalysisWarnings);
		return new FileResourceNode(localResource, remoteResource, findings, fileAnalysisWarnings, state, fetchFailure);
	}

	/** @return The remote resource of the first finding, or if there is no finding, of the first warning. */
	private static @Nullable RemoteResourceReference remoteResourceOf(ImmutableSet<IdeFinding> findings,
																	  ImmutableSet<FileAnalysisWarning> fileAnalysisWarnings) {
		return findings.stream().findFirst().map(IdeFinding::getRemoteResource)
				.orElseGet(() -> fileAnalysisWarnings.stream().findFirst().map(FileAnalysisWarning::getRemoteResource)
						.orElse(null));
	}

	@Override
	public FileResourceNode markPending() {
		// Findings and warnings are kept while a new fetch runs, but the earlier failure details
		// are dropped.
		return new FileResourceNode(localResource, remoteResource, findings, fileAnalysisWarnings,
				EFetchState.IN_PROGRESS, null);
	}

	@Override
	public FileResourceNode markFailed(FetchFailure fetchFailure) {
		return new FileResourceNode(localResource, remoteResource, findings, fileAnalysisWarnings, EFetchState.FAILED,
				fetchFailure);
	}

	@Override
	public boolean isEmpty() {
		// State plays no part here, so an in-progress or failed node with no data also counts as
		// empty.
		return findings.isEmpty() && fileAnalysisWarnings.isEmpty();
	}
}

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
 * A file row of the findings tree.
 * <p>
 * The remote resource is taken from the node's findings or, lacking those, from its file-specific analysis warnings. A
 * file node without a remote resource cannot carry findings.
 */
public record FileResourceNode(
        ResourceReference localResource,
        @Nullable RemoteResourceReference remoteResource,
        ImmutableSet<IdeFinding> findings,
        ImmutableSet<FileAnalysisWarning> fileAnalysisWarnings,
        EFetchState state,
        @Nullable FetchFailure fetchFailure) implements IFindingsTreeNode {

	/**
	 * Invariants: the local resource is a file, and every finding and warning belongs to it.
	 * Findings exist only with a remote resource, which all of them share. Breaking any of these
	 * throws IllegalArgumentException.
	 */
	public FileResourceNode {
		Preconditions.checkNotNull(localResource);
		Preconditions.checkArgument(localResource.isFile());
		Preconditions.checkNotNull(state);
		// The remote resource is taken from the first finding, or else the first warning, so a
		// null one implies there are no findings.
		Preconditions.checkArgument(remoteResource != null || findings.isEmpty(),
				"A file node without a remote resource cannot carry findings");
		if (remoteResource != null) {
			Preconditions.checkArgument(
					findings.stream().map(IdeFinding::getLocalResource).allMatch(localResource::equals));
			// Only the first finding's remote resource is stored, so this keeps it valid for all
			// findings. Findings of one file with differing remote resources make the constructor
			// throw.
			Preconditions.checkArgument(
					findings.stream().map(IdeFinding::getRemoteResource).allMatch(remoteResource::equals));
		}
		// the warnings must belong to this file regardless of whether a remote resource is known
		Preconditions.checkArgument(
				fileAnalysisWarnings.stream().map(FileAnalysisWarning::getLocalResource)
						.allMatch(localResource::equals));
	}

	/**
	 * Creates a file node from the fetch's outcome for this file.
	 * <p>
	 * With a successful fetch result, only findings and warnings of the file itself are kept.
	 * <p>
	 * With a failed fetch result, its findings of a previous commit are kept, filtered by file; no warnings are kept.
	 * If the fetch fails without findings of a previous commit, the node carries no findings and bears the failure in
	 * its state only.
	 *
	 * @param localResource The local resource this node represents.
	 * @param result        The outcome of the latest fetch involving this file; <code>null</code> if the file
	 *                      is loading, but no fetch involving it completed yet.
	 */
	public static FileResourceNode create(ResourceReference localResource, @Nullable FindingFetchResult result) {
		// With no outcome yet, the node has no findings or warnings, so its remote resource is
		// null.
		if (result == null) {
			// the file is loading, but its fetch has no outcome yet
			return of(localResource, ImmutableSet.of(), ImmutableSet.of(), EFetchState.IN_PROGRESS, null);
		}
		EFetchState state = result.map(success -> EFetchState.SUCCEEDED, failure -> EFetchState.FAILED);
		FetchFailure fetchFailure = result.map(success -> null, FetchFailure::of);
		// The result may cover more than this file, for example a folder fetch. Without this
		// filter the constructor's local-resource check would throw.
		ImmutableSet<IdeFinding> findings = result
				.map(FindingsFetchSuccess::getFindings, FindingsFetchFailure::getFindingsOfPreviousCommit).stream()
				.filter(finding -> finding.getLocalResource().equals(localResource))
				.collect(ImmutableSet.toImmutableSet());
		// A failed fetch contributes no warnings, even if the file had some before.
		ImmutableSet<FileAnalysisWarning> warnings = result
				.map(FindingsFetchSuccess::getFileSpecificWarnings,
						failure -> List.<FileAnalysisWarning>of())
				.stream()
				.filter(warning -> warning.getLocalResource().equals(localResource))
				.collect(ImmutableSet.toImmutableSet());
		return of(localResource, findings, warnings, state, fetchFailure);
	}

	/**
	 * The remote resource is always derived here, never passed in, so it stays consistent with the
	 * findings and warnings.
	 */
	static FileResourceNode of(ResourceReference localResource, ImmutableSet<IdeFinding> findings,
			ImmutableSet<FileAnalysisWarning> fileAnalysisWarnings, EFetchState state,
			@Nullable FetchFailure fetchFailure) {
		return new FileResourceNode(localResource, remoteResourceOf(findings, fileAnalysisWarnings), findings,
				fileAnalysisWarnings, state, fetchFailure);
	}

	/** The remote resource of the first finding, or else of the first warning. */
	private static @Nullable RemoteResourceReference remoteResourceOf(ImmutableSet<IdeFinding> findings,
			ImmutableSet<FileAnalysisWarning> fileAnalysisWarnings) {
		// Example: no findings and one warning yields that warning's remote resource. With
		// neither, it is null.
		return findings.stream().findFirst().map(IdeFinding::getRemoteResource)
				.orElseGet(() -> fileAnalysisWarnings.stream().findFirst()
						.map(FileAnalysisWarning::getRemoteResource).orElse(null));
	}

	@Override
	public FileResourceNode markPending() {
		// Findings and warnings stay visible while loading. Only the failure is cleared.
		return new FileResourceNode(localResource, remoteResource, findings, fileAnalysisWarnings, EFetchState.IN_PROGRESS,
				null);
	}

	@Override
	public FileResourceNode markFailed(FetchFailure fetchFailure) {
		// The previous content is kept and only the state and failure change.
		return new FileResourceNode(localResource, remoteResource, findings, fileAnalysisWarnings, EFetchState.FAILED,
				fetchFailure);
	}

	@Override
	public boolean isEmpty() {
		// This ignores the state, so a loading or failed node without content counts as empty.
		return findings.isEmpty() && fileAnalysisWarnings.isEmpty();
	}
}

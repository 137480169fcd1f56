package com.melnevo.ide.commons.findings.ui;

import com.melnevo.ide.commons.findings.EFindingFetchFailureCause;
import com.melnevo.ide.commons.findings.FindingsFetchFailure;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Error details of a failed {@link FindingsFetchFailure}.
 */
public record FetchFailure(EFindingFetchFailureCause cause, @Nullable String message) {

	/** Takes the error cause and message of the given {@code failure}. */
	public static FetchFailure of(FindingsFetchFailure failure) {
		// The message may be null, so a failure can carry only a cause and no text.
		return new FetchFailure(failure.getError(), failure.getMessage());
	}
}

/*
 * Holds the outcome of a failed findings fetch: a required failure cause, an optional message and
 * the findings of the previous commit, which default to an empty list. Instances come only from
 * the two of factories, which copy the findings into an immutable list. match and map always take
 * the failure branch, so callers can handle FindingFetchResult without casts. Equality and the
 * hash cover all three fields.
 */
package com.melnevo.ide.commons.findings;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;

public final class FindingsFetchFailure extends FindingFetchResult {

	private final EFindingFetchFailureCause error;
	private final @Nullable String message;
	/**
	 * Lets a caller keep showing the earlier commit's findings after a failed fetch. It is empty,
	 * never null, when none were given.
	 */
	private final ImmutableList<IdeFinding> findingsOfPreviousCommit;

	private FindingsFetchFailure(
			EFindingFetchFailureCause error,
			@Nullable String message,
			ImmutableList<IdeFinding> findingsOfPreviousCommit
	) {
		this.error = Objects.requireNonNull(error);
		this.message = message;
		this.findingsOfPreviousCommit = Objects.requireNonNull(findingsOfPreviousCommit);
	}

	@Override
	public void match(Consumer<FindingsFetchSuccess> onSuccess, Consumer<FindingsFetchFailure> onFailure) {
		// Only the failure consumer runs, and the success consumer is ignored.
		onFailure.accept(this);
	}

	@Override
	public <T> T map(Function<FindingsFetchSuccess, T> onSuccess, Function<FindingsFetchFailure, T> onFailure) {
		return onFailure.apply(this);
	}

	public static FindingsFetchFailure of(EFindingFetchFailureCause error, @Nullable String message,
										  Collection<IdeFinding> findingsOfPreviousCommit) {
		return new FindingsFetchFailure(error, message, ImmutableList.copyOf(findingsOfPreviousCommit));
	}

	/**
	 * For failures with no earlier findings to fall back on.
	 */
	public static FindingsFetchFailure of(EFindingFetchFailureCause error, @Nullable String message) {
		return new FindingsFetchFailure(error, message, ImmutableList.of());
	}

	public EFindingFetchFailureCause getError() {
		return error;
	}

	public @Nullable String getMessage() {
		return message;
	}

	public ImmutableList<IdeFinding> getFindingsOfPreviousCommit() {
		return findingsOfPreviousCommit;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		var that = (FindingsFetchFailure) other;
		// Objects.equals lets two null messages compare as equal.
		return Objects.equals(error, that.error) && Objects.equals(message, that.message)
				&& Objects.equals(findingsOfPreviousCommit, that.findingsOfPreviousCommit);
	}

	@Override
	public int hashCode() {
		return Objects.hash(error, message, findingsOfPreviousCommit);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}

/*
 * Holds the outcome of a successful findings fetch: an immutable list of findings, the total and
 * per-category counts, and the warnings for individual files. Instances come only from the static
 * of factories. Those without a total use the list size, so the result is not truncated. match and
 * map always take the success branch, which lets callers handle FindingFetchResult without casts.
 * withSelection filters the findings and returns a new instance with adjusted counts. isTruncated
 * compares the list size with the total.
 */
package com.melnevo.ide.commons.findings;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.findings.selectors.IFindingsSelectorExpression;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A result of fetching findings for a certain commit from a Melnevo server.
 */
public final class FindingsFetchSuccess extends FindingFetchResult {

	/**
	 * May hold fewer entries than totalFindingsCount when the server returned only part of the
	 * findings.
	 */
	private final ImmutableList<IdeFinding> findings;

	/** The total number of findings that were available at the requested commit. */
	private final int totalFindingsCount;

	/**
	 * The number of findings that are not blacklisted. Includes the tolerated
	 * number of findings.
	 */
	private final int nonBlacklistedFindingsCount;

	/** The number of findings that are tolerated. */
	private final int toleratedFindingsCount;

	/** The number of findings that are marked as false positive. */
	private final int falsePositivesCount;

	/**
	 * Warnings tied to single source files, such as files excluded from analysis. They are kept
	 * alongside the findings rather than mixed into them.
	 */
	private final ImmutableList<FileAnalysisWarning> fileSpecificWarnings;

	/**
	 * Both checks throw IllegalArgumentException. The second one guarantees that the total is
	 * never smaller than the list, so isTruncated can only mean that findings are missing.
	 */
	private FindingsFetchSuccess(
			int totalFindingsCount,
			ImmutableList<IdeFinding> findings,
			int nonBlacklistedFindingsCount,
			int toleratedFindingsCount,
			int falsePositivesCount,
			ImmutableList<FileAnalysisWarning> fileSpecificWarnings
	) {
		Preconditions.checkArgument(totalFindingsCount >= 0);
		Preconditions.checkArgument(totalFindingsCount >= findings.size());
		this.findings = Objects.requireNonNull(findings);
		this.totalFindingsCount = totalFindingsCount;
		this.nonBlacklistedFindingsCount = nonBlacklistedFindingsCount;
		this.toleratedFindingsCount = toleratedFindingsCount;
		this.falsePositivesCount = falsePositivesCount;
		this.fileSpecificWarnings = Objects.requireNonNull(fileSpecificWarnings);
	}

	/**
	 * Uses the list size as the total, so instances built through this constructor are never
	 * truncated.
	 */
	private FindingsFetchSuccess(ImmutableList<IdeFinding> findings, int nonBlacklistedFindingsCount,
								 int toleratedFindingsCount, int falsePositivesCount,
								 ImmutableList<FileAnalysisWarning> fileSpecificWarnings) {
		this(findings.size(), findings, nonBlacklistedFindingsCount, toleratedFindingsCount, falsePositivesCount,
				fileSpecificWarnings);
	}

	/**
	 * A visitor-style dispatch: the success branch always runs and the failure consumer is
	 * ignored.
	 */
	@Override
	public void match(Consumer<FindingsFetchSuccess> onSuccess, Consumer<FindingsFetchFailure> onFailure) {
		onSuccess.accept(this);
	}

	@Override
	public <T> T map(Function<FindingsFetchSuccess, T> onSuccess, Function<FindingsFetchFailure, T> onFailure) {
		return onSuccess.apply(this);
	}

	/**
	 * No total is given, so the list size becomes the total.
	 */
	public static FindingsFetchSuccess of(Collection<IdeFinding> findings, int nonBlacklistedFindingsCount,
										  int toleratedFindingsCount, int falsePositivesCount,
										  Collection<FileAnalysisWarning> fileSpecificWarnings) {
		return new FindingsFetchSuccess(ImmutableList.copyOf(findings), nonBlacklistedFindingsCount,
				toleratedFindingsCount, falsePositivesCount, ImmutableList.copyOf(fileSpecificWarnings));
	}

	public static FindingsFetchSuccess of(Collection<IdeFinding> findings, int totalFindingsCount,
										  int nonBlacklistedFindingsCount, int toleratedFindingsCount,
										  int falsePositivesCount, Collection<FileAnalysisWarning> fileSpecificWarnings) {
		return new FindingsFetchSuccess(totalFindingsCount, ImmutableList.copyOf(findings), nonBlacklistedFindingsCount, toleratedFindingsCount,
				falsePositivesCount, ImmutableList.copyOf(fileSpecificWarnings));
	}

	/**
	 * Treats every given finding as not blacklisted, with no tolerated findings, no false
	 * positives and no warnings.
	 */
	public static FindingsFetchSuccess of(Collection<IdeFinding> findings) {
		return new FindingsFetchSuccess(ImmutableList.copyOf(findings), findings.size(), 0, 0, ImmutableList.of());
	}

	public static FindingsFetchSuccess of(IdeFinding... findings) {
		return of(ImmutableList.copyOf(findings));
	}

	/**
	 * For example, a total of 100 with 50 findings gives a truncated result with a non-blacklisted
	 * count of 50.
	 */
	public static FindingsFetchSuccess of(int totalFindingsCount, Collection<IdeFinding> findings) {
		return new FindingsFetchSuccess(totalFindingsCount, ImmutableList.copyOf(findings), findings.size(), 0, 0, ImmutableList.of());
	}

	public static FindingsFetchSuccess of(int totalFindingsCount, IdeFinding... findings) {
		return of(totalFindingsCount, ImmutableList.copyOf(findings));
	}

	/**
	 * Builds a result with no findings and all counts at zero, carrying only file warnings.
	 */
	public static FindingsFetchSuccess of(FileAnalysisWarning... warnings) {
		return of(ImmutableList.of(), 0, 0, 0, ImmutableList.copyOf(warnings));
	}

	/**
	 * All selectors must accept a finding for it to be kept. The number of removed findings is
	 * subtracted from both the total and the non-blacklisted count. For example, with 10 findings,
	 * a total of 15 and 12 not blacklisted, keeping 7 removes 3 and gives 12 and 9. The total
	 * stays at least the list size, so the constructor check still holds.
	 */
	public FindingsFetchSuccess withSelection(List<? extends IFindingsSelectorExpression> findingSelectors) {
		ImmutableList<IdeFinding> selectedFindings = findings.stream()
				.filter(IFindingsSelectorExpression.all(findingSelectors)::selectFinding)
				.collect(ImmutableList.toImmutableList());
		int removedFindings = this.findings.size() - selectedFindings.size();
		// The tolerated and false-positive counts are reset to 0 instead of being recomputed for
		// the selection.
		return of(selectedFindings, this.totalFindingsCount - removedFindings,
				this.nonBlacklistedFindingsCount - removedFindings, 0, 0, this.fileSpecificWarnings);
	}

	/**
	 * @return The fetched findings.
	 */
	public ImmutableList<IdeFinding> getFindings() {
		return this.findings;
	}

	/**
	 * @return {@code true} if this result is partial (truncated), {@code false} if
	 * all findings are included.
	 */
	public boolean isTruncated() {
		// For example, a total of 100 with 50 fetched findings returns true. Any factory without a
		// total always returns false.
		return this.findings.size() != this.totalFindingsCount;
	}

	/** The total number of findings that matches the requested criteria. */
	public int getTotalFindingsCount() {
		return this.totalFindingsCount;
	}

	public ImmutableList<FileAnalysisWarning> getFileSpecificWarnings() {
		return fileSpecificWarnings;
	}

	@Override
	public boolean equals(Object other) {
		// Compares all six fields, so two results with equal findings but different counts or
		// warnings are not equal.
		if (other instanceof FindingsFetchSuccess) {
			FindingsFetchSuccess that = (FindingsFetchSuccess) other;
			return Objects.equals(findings, that.findings) && totalFindingsCount == that.totalFindingsCount
					&& nonBlacklistedFindingsCount == that.nonBlacklistedFindingsCount
					&& toleratedFindingsCount == that.toleratedFindingsCount
					&& falsePositivesCount == that.falsePositivesCount
					&& Objects.equals(fileSpecificWarnings, that.fileSpecificWarnings);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(findings, totalFindingsCount, nonBlacklistedFindingsCount, toleratedFindingsCount,
				falsePositivesCount, fileSpecificWarnings);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}

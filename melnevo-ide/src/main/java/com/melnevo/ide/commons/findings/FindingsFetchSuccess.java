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
 * The result case, where fetching the Findings was successful. It bundles the {@link #findings} that were fetched and in addition
 * some more meta-information about all the findings in the overall set of findings which
 * the findings came from, like the number of tolerated ({@link #toleratedFindingsCount}) or false positive
 * ({@link #falsePositivesCount}) findings.
 */
public final class FindingsFetchSuccess extends FindingFetchResult {

	/** Top level findings, with siblings and children. */
	private final ImmutableList<IdeFinding> findings;

	/** Total number of findings in the base without filtering towards the fetched {@link #findings}. */
	private final int totalFindingsCount;

	/** Number of all findings that were not blacklisted. */
	private final int nonBlacklistedFindingsCount;

	/** Number of all tolerated Findings in the base. */
	private final int toleratedFindingsCount;

	/** Number of all false positives Findings in the base. */
	private final int falsePositivesCount;

	/**
	 * Warnings that occurred during analysis for individual files that were analyzed the Findings were computed on.
	 */
	private final ImmutableList<FileAnalysisWarning> fileSpecificWarnings;

	/**
	 * Only the total count is validated: it must be non-negative and at least the number of
	 * fetched findings. The other counts are stored unchecked.
	 */
	private FindingsFetchSuccess(int totalFindingsCount, ImmutableList<IdeFinding> findings,
								 int nonBlacklistedFindingsCount, int toleratedFindingsCount, int falsePositivesCount,
								 ImmutableList<FileAnalysisWarning> fileSpecificWarnings) {
		Preconditions.checkArgument(totalFindingsCount >= 0);
		// A null findings list already fails here with a NullPointerException, before the
		// requireNonNull below.
		Preconditions.checkArgument(totalFindingsCount >= findings.size());
		this.findings = Objects.requireNonNull(findings);
		this.totalFindingsCount = totalFindingsCount;
		this.nonBlacklistedFindingsCount = nonBlacklistedFindingsCount;
		this.toleratedFindingsCount = toleratedFindingsCount;
		this.falsePositivesCount = falsePositivesCount;
		this.fileSpecificWarnings = Objects.requireNonNull(fileSpecificWarnings);
	}

	/**
	 * Total equals the fetched count, so instances built this way are never truncated.
	 */
	private FindingsFetchSuccess(ImmutableList<IdeFinding> findings,
								 int nonBlacklistedFindingsCount, int toleratedFindingsCount, int falsePositivesCount,
								 ImmutableList<FileAnalysisWarning> fileSpecificWarnings) {
		this(findings.size(), findings, nonBlacklistedFindingsCount, toleratedFindingsCount, falsePositivesCount,
				fileSpecificWarnings);
	}

	@Override
	public void match(Consumer<FindingsFetchSuccess> onSuccess, Consumer<FindingsFetchFailure> onFailure) {
		// This result is always the success case, so only onSuccess is invoked.
		onSuccess.accept(this);
	}

	@Override
	public <T> T map(Function<FindingsFetchSuccess, T> onSuccess, Function<FindingsFetchFailure, T> onFailure) {
		return onSuccess.apply(this);
	}

	/**
	 * Creates an instance of {@link FindingsFetchSuccess} with the non blacklisted findings to a larger set of all
	 * findings
	 */
	public static FindingsFetchSuccess of(Collection<IdeFinding> findings, int nonBlacklistedFindingsCount,
										  int toleratedFindingsCount, int falsePositivesCount,
										  Collection<FileAnalysisWarning> fileSpecificWarnings) {
		// Both collections are copied into immutable lists; Guava's copyOf rejects null elements
		// with a NullPointerException.
		return new FindingsFetchSuccess(ImmutableList.copyOf(findings), nonBlacklistedFindingsCount,
				toleratedFindingsCount, falsePositivesCount, ImmutableList.copyOf(fileSpecificWarnings));
	}

	/** Like above, but allows manually specifying the total findings count. */
	public static FindingsFetchSuccess of(Collection<IdeFinding> findings, int totalFindingsCount,
										  int nonBlacklistedFindingsCount, int toleratedFindingsCount,
										  int falsePositivesCount, Collection<FileAnalysisWarning> fileSpecificWarnings) {
		return new FindingsFetchSuccess(totalFindingsCount, ImmutableList.copyOf(findings),
				nonBlacklistedFindingsCount,
				toleratedFindingsCount, falsePositivesCount, ImmutableList.copyOf(fileSpecificWarnings));
	}

	/**
	 * Creates an instance of {@link FindingsFetchSuccess} with all the findings that there are (i.e. neither
	 * blacklisted nor tolerated findings exist)
	 */
	public static FindingsFetchSuccess of(Collection<IdeFinding> findings) {
		// Every finding counts as non-blacklisted, tolerated and false-positive counts are zero,
		// and there are no warnings.
		return new FindingsFetchSuccess(ImmutableList.copyOf(findings), findings.size(), 0, 0, ImmutableList.of());
	}

	public static FindingsFetchSuccess of(IdeFinding... findings) {
		return of(ImmutableList.copyOf(findings));
	}

	/**
	 * Like {@link #of(Collection)}, but allows manually specifying the total findings count.
	 */
	public static FindingsFetchSuccess of(int totalFindingsCount, Collection<IdeFinding> findings) {
		// The non-blacklisted count is the number of given findings, not the given total.
		return new FindingsFetchSuccess(totalFindingsCount, ImmutableList.copyOf(findings), findings.size(), 0, 0,
				ImmutableList.of());
	}

	/**
	 * Like {@link #of(int, Collection)}, but with the findings given as varargs.
	 */
	public static FindingsFetchSuccess of(int totalFindingsCount, IdeFinding... findings) {
		return of(totalFindingsCount, ImmutableList.copyOf(findings));
	}

	/** Creates an instance of {@link FindingsFetchSuccess} with the given set of file-specific warnings */
	public static FindingsFetchSuccess of(FileAnalysisWarning... warnings) {
		// No findings and a total of zero, so the result is not truncated.
		return of(ImmutableList.of(), 0, 0, 0, ImmutableList.copyOf(warnings));
	}

	/** Creates a new findings object that only holds findings matching the given selectors. */
	public FindingsFetchSuccess withSelection(List<? extends IFindingsSelectorExpression> findingSelectors) {
		// Removed findings are subtracted from both total and non-blacklisted counts. Example: 10
		// fetched, total 25, non-blacklisted 20; keeping 4 removes 6, giving total 19 and
		// non-blacklisted 14. Since total was at least the fetched size, the new total stays at
		// least the selected size and passes the constructor checks.
		ImmutableList<IdeFinding> selectedFindings =
				findings.stream().filter(IFindingsSelectorExpression.all(findingSelectors)::selectFinding)
						.collect(ImmutableList.toImmutableList());
		int removedFindings = findings.size() - selectedFindings.size();
		// Tolerated and false-positive counts are reset to zero rather than carried over.
		return of(selectedFindings, totalFindingsCount - removedFindings,
				nonBlacklistedFindingsCount - removedFindings, 0, 0, fileSpecificWarnings);
	}

	/**
	 * Returns the top-level findings to be shown.
	 *
	 * @see IdeFinding
	 */
	public ImmutableList<IdeFinding> getFindings() {
		return findings;
	}

	/**
	 * Returns true if not all findings are contained in {@link #getFindings()}.
	 */
	public boolean isTruncated() {
		// The constructor guarantees total >= fetched size, so a difference here means the total
		// is larger.
		if (findings.size() != totalFindingsCount) {
			return true;
		}
		return false;
	}

	public int getTotalFindingsCount() {
		return totalFindingsCount;
	}

	public ImmutableList<FileAnalysisWarning> getFileSpecificWarnings() {
		return fileSpecificWarnings;
	}

	@Override
	public boolean equals(Object other) {
		// The class is final, so instanceof matches only this exact class.
		if (other instanceof FindingsFetchSuccess) {
			FindingsFetchSuccess that = (FindingsFetchSuccess) other;
			return Objects.equals(this.findings, that.findings) &&
					this.totalFindingsCount == that.totalFindingsCount &&
					this.nonBlacklistedFindingsCount == that.nonBlacklistedFindingsCount &&
					this.toleratedFindingsCount == that.toleratedFindingsCount &&
					this.falsePositivesCount == that.falsePositivesCount &&
					Objects.equals(this.fileSpecificWarnings, that.fileSpecificWarnings);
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

package com.melnevo.ide.commons.findings.selectors;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.findings.EAssessment;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builder for collecting multiple {@link IFindingsSelectorExpression}s. Create using {@link #FindingsSelectorExpressionsBuilder()} and append
 * {@link IFindingsSelectorExpression} via the fluent methods of this class. The result of {@link #build} can be combined with
 * {@link IFindingsSelectorExpression#all}.
 */
public class FindingsSelectorExpressionsBuilder {

	/**
	 * Guava's builder lets build() be called repeatedly. Each call returns a list of everything
	 * added so far, and nothing can be removed once added.
	 */
	private final ImmutableList.Builder<IFindingsSelectorExpression> selectors;

	public FindingsSelectorExpressionsBuilder() {
		selectors = ImmutableList.builder();
	}

	/**
	 * Enables / disables the addition of the {@link OnlyAssessmentFindingsSelector}
	 */
	public FindingsSelectorExpressionsBuilder onlyAssessment(@Nullable EAssessment assessment) {
		// A null assessment adds no selector, so findings are not filtered by assessment.
		if (assessment != null) {
			selectors.add(new OnlyAssessmentFindingsSelector(assessment));
		}
		return this;
	}

	/**
	 * Possibly enables {@link OnlyCategoriesFindingsSelector}
	 */
	public FindingsSelectorExpressionsBuilder onlyCategories(ImmutableList<String> categories) {
		// An empty list must add nothing, because the category selector with no categories would
		// reject every finding.
		if (!categories.isEmpty()) {
			selectors.add(new OnlyCategoriesFindingsSelector(categories.toArray(new String[]{})));
		}
		return this;
	}

	/**
	 * Enables / disables the addition of the {@link OnlyPreCommitFindingsSelector}
	 */
	public FindingsSelectorExpressionsBuilder onlyPreCommit(boolean onlyPreCommit) {
		// False adds nothing; it does not undo an earlier call with true.
		if (onlyPreCommit) {
			selectors.add(new OnlyPreCommitFindingsSelector());
		}
		return this;
	}

	/**
	 * Builds {@link IFindingsSelectorExpression}. Can be called multiple times. The list will always contain all {@link
	 * IFindingsSelectorExpression}s currently added to the builder instance.
	 */
	public ImmutableList<IFindingsSelectorExpression> build() {
		return selectors.build();
	}
}

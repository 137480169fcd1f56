package com.melnevo.ide.commons.findings.selectors;

import com.melnevo.ide.commons.findings.IdeFinding;

import java.util.List;

/**
 * Can be used to check which {@link IdeFinding}s are selected.
 */
@FunctionalInterface
public interface IFindingsSelectorExpression {

	/** Should be used to check if this selector considers the finding as selected */
	boolean selectFinding(IdeFinding finding);

	/** Creates a {@link IFindingsSelectorExpression} that selects an {@link IdeFinding} when all the given selectors select it. */
	static IFindingsSelectorExpression all(List<? extends IFindingsSelectorExpression> findingSelectors) {
		// An empty list selects every finding, because allMatch on an empty stream is true.
		// Evaluation stops at the first selector that rejects.
		return finding -> findingSelectors.stream()
				.allMatch(selector -> selector.selectFinding(finding));
	}
}

package com.melnevo.ide.commons.findings.selectors;

import com.melnevo.ide.commons.findings.IdeFinding;

import java.util.Arrays;

/**
 * Selects only {@link IdeFinding}s that match one of the provided categories.
 */
public record OnlyCategoriesFindingsSelector(String... selectedCategories) implements IFindingsSelectorExpression {

	@Override
	public boolean selectFinding(IdeFinding finding) {
		// Categories match ignoring case. With no categories, nothing is selected, and a null
		// category on the finding never matches.
		return Arrays.stream(selectedCategories)
				.anyMatch(selectedCategory -> selectedCategory.equalsIgnoreCase(finding.getCategory()));
	}

}

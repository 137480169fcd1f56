package com.melnevo.ide.commons.findings.selectors;

import com.melnevo.ide.commons.findings.IdeFinding;

import java.util.Arrays;

/**
 * Only selects findings whose category matches one of the selected categories (ignoring case)
 */
public record FindingsCategoriesSelector(String... selectedCategories) implements IFindingsSelectorExpression {

	@Override
	public boolean selectFinding(IdeFinding finding) {
		// An empty selection never selects any finding, and a finding with a null category never
		// matches.
		return Arrays.stream(selectedCategories)
				.anyMatch(selectedCategory -> selectedCategory.equalsIgnoreCase(finding.getCategory()));
	}
}

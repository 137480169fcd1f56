/*
 * Picks a finding exactly when its assessment equals the stored one. The builder adds this
 * selector only for a non-null assessment.
 */
package com.melnevo.ide.commons.findings.selectors;

import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.IdeFinding;

/**
 * Selects only findings that match an assessment.
 */
public record OnlyAssessmentFindingsSelector(EAssessment selectedAssessment) implements IFindingsSelectorExpression {

	@Override
	public boolean selectFinding(IdeFinding finding) {
		return finding.getAssessment().equals(selectedAssessment);
	}
}

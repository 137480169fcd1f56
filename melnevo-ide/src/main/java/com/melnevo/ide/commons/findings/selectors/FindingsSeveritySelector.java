/*
 * Selects a finding only when its assessment equals the one chosen assessment.
 */
package com.melnevo.ide.commons.findings.selectors;

import com.melnevo.ide.commons.findings.EAssessment;
import com.melnevo.ide.commons.findings.IdeFinding;

public record FindingsSeveritySelector(EAssessment selectedAssessment) implements IFindingsSelectorExpression {
	@Override
	public boolean selectFinding(IdeFinding finding) {
		// Needs a non-null assessment on each finding, since equals is called on it.
		return finding.getAssessment().equals(selectedAssessment);
	}
}

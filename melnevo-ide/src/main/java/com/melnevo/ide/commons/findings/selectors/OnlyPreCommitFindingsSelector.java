/*
 * Stateless selector that passes exactly the findings reporting themselves as pre-commit only.
 */
package com.melnevo.ide.commons.findings.selectors;

import com.melnevo.ide.commons.findings.IdeFinding;

/**
 * Selects only pre-commit {@link IdeFinding}s
 */
public record OnlyPreCommitFindingsSelector() implements IFindingsSelectorExpression {

	@Override
	public boolean selectFinding(IdeFinding finding) {
		return finding.isPreCommitOnly();
	}
}

package com.melnevo.ide.commons.findings;

/** The severity with which the Melnevo server assesses a finding. */
public enum EAssessment {

	/** A severe finding, shown as an error. */
	RED,

	/** A less severe finding, shown as a warning. */
	YELLOW
}

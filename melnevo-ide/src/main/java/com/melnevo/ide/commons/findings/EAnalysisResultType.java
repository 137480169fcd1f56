package com.melnevo.ide.commons.findings;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Used to distinguish different types of analysis results. */
public enum EAnalysisResultType {
	/** Represents a finding. */
	@JsonProperty("finding")
	FINDING,
	/** Represents a source code file warning. */
	@JsonProperty("fileAnalysisWarning")
	FILE_ANALYSIS_WARNING;
}

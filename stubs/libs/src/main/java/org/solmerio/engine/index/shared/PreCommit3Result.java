// Stand-in for the maker's library class org.solmerio.engine.index.shared.PreCommit3Result (not served by any
// registry): only the members this project calls (the error type names).
package org.solmerio.engine.index.shared;

/** Result of a pre-commit analysis; here only its error types. */
public class PreCommit3Result {

	/** Types of errors a pre-commit analysis reports. */
	public enum EPrecommit3ErrorType {

		/** The server does not analyze pre-commit changes. */
		PRECOMMIT_COMMIT_ANALYSIS_DISABLED_ON_SERVER,

		/** Too many files were uploaded. */
		FILE_COUNT_LIMIT,

		/** An uploaded file is too large. */
		FILE_SIZE_LIMIT,

		/** The user used up the allowed analysis time. */
		USER_TIME_LIMIT,

		/** The server license does not allow the analysis. */
		MELNEVO_LICENSE_ERROR,

		/** The pre-commit branch disappeared while polling. */
		PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL,

		/** A file is excluded by the project's include/exclude patterns. */
		FILE_EXCLUDED_BY_PROJECT_CONFIGURATION,

		/** No repository connector can take the upload. */
		NO_VALID_CONNECTOR,

		/** The analysis of the project is not live. */
		ANALYSIS_NOT_LIVE,

		/** The base branch is unknown. */
		BRANCH_UNKNOWN
	}
}

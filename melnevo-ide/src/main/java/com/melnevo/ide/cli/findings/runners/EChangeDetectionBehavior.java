package com.melnevo.ide.cli.findings.runners;

/**
 * Behavior for handling the set of files to upload for pre-commit analysis.
 */
public enum EChangeDetectionBehavior {
	/**
	 * In automatic mode, uncommitted changes are uploaded for selected paths that are under version control. For
	 * selected paths that are not under version control, all files are uploaded and a warning is reported.
	 */
	AUTO,

	/**
	 * In only uncommitted changes mode, the CLI will only upload uncommitted changes to Melnevo.
	 * <p>
	 * If any selected path is not managed by the version control system, an error is reported and nothing is uploaded.
	 */
	ONLY_UNCOMMITTED_CHANGES,

	/**
	 * In no change detection mode, all files within the selected paths will be uploaded to Melnevo.
	 */
	NO_CHANGE_DETECTION;

}

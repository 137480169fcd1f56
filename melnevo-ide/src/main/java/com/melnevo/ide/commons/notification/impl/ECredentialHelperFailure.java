package com.melnevo.ide.commons.notification.impl;

/**
 * The ways in which a credential helper program can fail to provide credentials for a Melnevo server.
 */
public enum ECredentialHelperFailure {

	/** The program could not be found or could not be started. */
	COMMAND_NOT_EXECUTED,

	/** The program ran but exited with a non-zero exit code. */
	COMMAND_FAILED,

	/** The program did not finish in time. */
	COMMAND_TIMED_OUT,

	/** Waiting for the program was interrupted, so the program was aborted. */
	COMMAND_INTERRUPTED,

	/** The output of the program could not be read. */
	OUTPUT_UNREADABLE,

	/** The program printed something other than the expected credentials (a bearer token). */
	OUTPUT_MALFORMED
}

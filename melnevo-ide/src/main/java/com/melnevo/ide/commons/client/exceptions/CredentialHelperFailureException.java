package com.melnevo.ide.commons.client.exceptions;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.notification.impl.ECredentialHelperFailure;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

import java.net.URI;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Thrown when a credential helper fails to provide usable credentials. */
public class CredentialHelperFailureException extends NetworkExceptionBase {

	private static final long serialVersionUID = 1L;

	/** The command that failed. */
	private final String program;

	/** The specific type of failure. */
	private final ECredentialHelperFailure failure;

	/**
	 * The exit code returned by the program, or {@code 0} for
	 * {@link ECredentialHelperFailure#MALFORMED_OUTPUT} and
	 * {@link ECredentialHelperFailure#COULD_NOT_START}.
	 */
	private final int exitCode;

	/** Thrown when we could not launch the external credential helper program. */
	public CredentialHelperFailureException(URI serverUrl, String program, ECredentialHelperFailure failure) {
		this(serverUrl, program, failure, 0, null);
	}

	/** Thrown when we could not launch the external credential helper program. */
	public CredentialHelperFailureException(URI serverUrl, String program,
											ECredentialHelperFailure failure, @Nullable Throwable cause) {
		this(serverUrl, program, failure, 0, cause);
	}

	/**
	 * Thrown when the program completed with a non-zero exit code.
	 *
	 * @param exitCode Must not be {@code 0}.
	 */
	public CredentialHelperFailureException(URI serverUrl, String program, int exitCode) {
		this(serverUrl, program, ECredentialHelperFailure.COMMAND_FAILED, exitCode, null);
	}

	private CredentialHelperFailureException(
			URI serverUrl, String program, ECredentialHelperFailure failure, int exitCode, @Nullable Throwable cause) {
		super(serverUrl, EMelnevoServerState.NOT_AUTHENTICATED, createMessage(serverUrl, program, failure,
				exitCode),
				cause);
		Preconditions.checkArgument(
				(exitCode != 0) == (failure == ECredentialHelperFailure.COMMAND_FAILED),
				"Only failed commands have non-zero exit codes");
		this.program = Objects.requireNonNull(program);
		this.failure = Objects.requireNonNull(failure);
		this.exitCode = exitCode;
	}

	private static String createMessage(
			URI serverUrl, String program, ECredentialHelperFailure failure, int exitCode) {

		String message = "The credential helper %s for %s failed: %s".formatted(program, serverUrl, failure);
		if (failure != ECredentialHelperFailure.COMMAND_FAILED) {
			return message;
		}

		return message + " " + exitCode;
	}

	/** The external credential helper program that was called. */
	public String getProgram() {
		return program;
	}

	/** The specific type of failure. */
	public ECredentialHelperFailure getFailure() {
		return failure;
	}

	/**
	 * The exit code returned by the program, or {@code 0} for
	 * {@link ECredentialHelperFailure#MALFORMED_OUTPUT} and
	 * {@link ECredentialHelperFailure#COULD_NOT_START}.
	 */
	public int getExitCode() {
		return exitCode;
	}

}

package com.melnevo.ide.commons.notification.impl;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.net.URI;
import java.util.Objects;

/**
 * Shows a message that the credential helper configured for a Melnevo server failed to provide credentials.
 */
public final class CredentialHelperFailureNotification implements INotification<CredentialHelperFailureNotification> {

	private final URI serverUrl;

	private final String program;

	private final ECredentialHelperFailure failure;

	/** The exit code of the program; only non-zero for {@link ECredentialHelperFailure#COMMAND_FAILED}. */
	private final int exitCode;

	/**
	 * Creates the notification for a credential helper that exited with the given non-zero exit code.
	 *
	 * @param serverUrl the URL of the Melnevo server the credentials were requested for.
	 * @param program   the credential helper program.
	 * @param exitCode  the exit code of the program; must not be {@code 0}.
	 */
	public CredentialHelperFailureNotification(URI serverUrl, String program, int exitCode) {
		this(serverUrl, program, ECredentialHelperFailure.COMMAND_FAILED, exitCode);
	}

	/**
	 * Creates the notification for a credential helper that failed in the given way (other than with an exit code).
	 *
	 * @param serverUrl the URL of the Melnevo server the credentials were requested for.
	 * @param program   the credential helper program.
	 * @param failure   the kind of failure; must not be {@link ECredentialHelperFailure#COMMAND_FAILED}.
	 */
	public CredentialHelperFailureNotification(URI serverUrl, String program, ECredentialHelperFailure failure) {
		this(serverUrl, program, failure, 0);
	}

	private CredentialHelperFailureNotification(URI serverUrl, String program, ECredentialHelperFailure failure,
			int exitCode) {
		this.serverUrl = Objects.requireNonNull(serverUrl);
		this.program = Objects.requireNonNull(program);
		this.failure = Objects.requireNonNull(failure);
		Preconditions.checkArgument((exitCode != 0) == (failure == ECredentialHelperFailure.COMMAND_FAILED),
				"Only failed commands have non-zero exit codes");
		this.exitCode = exitCode;
	}

	/** Returns the URL of the Melnevo server the credentials were requested for. */
	public URI getServerUrl() {
		return serverUrl;
	}

	/** Returns the credential helper program. */
	public String getProgram() {
		return program;
	}

	/** Returns the kind of failure. */
	public ECredentialHelperFailure getFailure() {
		return failure;
	}

	/**
	 * Returns the exit code of the program, or {@code 0} for all failures other than
	 * {@link ECredentialHelperFailure#COMMAND_FAILED}.
	 */
	public int getExitCode() {
		return exitCode;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
			ENotificationVisibility visibility) {
		visitor.reportCredentialHelperFailure(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof CredentialHelperFailureNotification)) {
			return false;
		}
		CredentialHelperFailureNotification that = (CredentialHelperFailureNotification) other;
		return Objects.equals(this.serverUrl, that.serverUrl) && Objects.equals(this.program, that.program)
				&& this.failure == that.failure && this.exitCode == that.exitCode;
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverUrl, program, failure, exitCode);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}

package com.melnevo.ide.commons.notification.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.client.impl.dto.PreCommit3Result87Dto;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Notification for a pre-commit problem.
 */
public final class PreCommitProblemNotification implements INotification<PreCommitProblemNotification> {

	/**
	 * Types listed here imply each other whenever the type matches, whatever the message, so only
	 * one notification per type is shown. "PRE_COMMIT_NOT_SUPPORTED" has no enum constant and is
	 * matched as a plain string.
	 */
	@VisibleForTesting
	/* package */ static final ImmutableSet<String> SHOW_ONLY_ONE_PER_TYPE = ImmutableSet.of(
			PreCommit3Result87Dto.EPrecommit3ErrorType.PRECOMMIT_COMMIT_ANALYSIS_DISABLED_ON_SERVER.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.FILE_COUNT_LIMIT.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.FILE_SIZE_LIMIT.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.USER_TIME_LIMIT.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.MELNEVO_LICENSE_ERROR.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.NO_VALID_CONNECTOR.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.ANALYSIS_NOT_LIVE.toString(), "PRE_COMMIT_NOT_SUPPORTED");

	/**
	 * Types listed here imply each other only when the messages are also equal, so one
	 * notification is shown per distinct message. "POLLING_TIME_OUT" is matched as a plain string.
	 */
	@VisibleForTesting
	/* package */ static final ImmutableSet<String> SHOW_ONLY_ONE_PER_MESSAGE = ImmutableSet.of(
			PreCommit3Result87Dto.EPrecommit3ErrorType.PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.BRANCH_UNKNOWN.toString(), "POLLING_TIME_OUT");

	private final String type;
	private final String message;

	/**
	 * Constructs a notification for a pre-commit problem.
	 *
	 * @param type    The type of the pre-commit problem. Should be the string representation of the error types supported
	 *                by Melnevo (see: PreCommit3Result87Dto.EPrecommit3ErrorType). In addition, we use some special
	 *                case error types, ie. PRE_COMMIT_NOT_SUPPORTED and POLLING_TIME_OUT.
	 * @param message The message describing the specific pre-commit problem.
	 */
	public PreCommitProblemNotification(String type, @Nullable String message) {
		this.type = Objects.requireNonNull(type);
		// Null becomes the empty string, so a null message and an empty message compare equal in
		// equals, hashCode and implies.
		this.message = Strings.nullToEmpty(message);
	}

	/**
	 * @return the type of the pre-commit problem. Usually the string representation of a
	 * {@link PreCommit3Result87Dto.EPrecommit3ErrorType}
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the message describing the specific pre-commit problem.
	 */
	public String getMessage() {
		return message;
	}

	@Override
	public boolean implies(PreCommitProblemNotification that) {

		// Notifications of different types never imply each other, whichever set the types are in.
		if (!Objects.equals(this.type, that.type)) {
			return false;
		}

		if (SHOW_ONLY_ONE_PER_TYPE.contains(type)) {
			return true;
		}

		if (SHOW_ONLY_ONE_PER_MESSAGE.contains(type)) {
			return Objects.equals(this.message, that.message);
		}

		// Types in neither set never imply each other, even when their messages are identical, so
		// every such notification is kept.
		return false;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity,
					   ENotificationVisibility visibility) {
		visitor.reportPreCommitProblem(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof PreCommitProblemNotification) {
			PreCommitProblemNotification that = (PreCommitProblemNotification) other;
			return Objects.equals(this.type, that.type) && Objects.equals(this.message, that.message);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.type, this.message);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}

package com.melnevo.ide.commons.notification.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;

import org.solmerio.engine.index.shared.PreCommit3Result;

/**
 * Notification for a pre-commit error.
 * <p>
 * Can be subsumed with other pre-commit notifications with the same type
 * among some other conditions.
 * </p>
 */
public final class PreCommitErrorNotification implements INotification<PreCommitErrorNotification> {

	/**
	 * The pre-commit error types for which only one notification per type is shown.
	 */
	@VisibleForTesting
	static final ImmutableSet<String> SHOW_ONLY_ONE_PER_TYPE = ImmutableSet.of(
			PreCommit3Result.EPrecommit3ErrorType.PRECOMMIT_COMMIT_ANALYSIS_DISABLED_ON_SERVER.toString(),
			PreCommit3Result.EPrecommit3ErrorType.FILE_COUNT_LIMIT.toString(),
			PreCommit3Result.EPrecommit3ErrorType.FILE_SIZE_LIMIT.toString(),
			PreCommit3Result.EPrecommit3ErrorType.USER_TIME_LIMIT.toString(),
			PreCommit3Result.EPrecommit3ErrorType.MELNEVO_LICENSE_ERROR.toString(),
			PreCommit3Result.EPrecommit3ErrorType.NO_VALID_CONNECTOR.toString(),
			"PRE_COMMIT_NOT_SUPPORTED"
	);

	/**
	 * The pre-commit error types for which only one notification per distinct message is shown.
	 */
	@VisibleForTesting
	static final ImmutableSet<String> SHOW_ONLY_ONE_PER_MESSAGE = ImmutableSet.of(
			PreCommit3Result.EPrecommit3ErrorType.PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL.toString(),
			PreCommit3Result.EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION.toString()
	);

	/**
	 * The type is kept as a string rather than an enum, so values outside EPrecommit3ErrorType,
	 * such as "PRE_COMMIT_NOT_SUPPORTED", can be carried.
	 */
	private final String type; // A pre-commit error type, usually EPrecommit3ErrorType
	private final String message; // A pre-commit error message

	/**
	 * Should not be used directly, but only via the methods on {@link Notifications}.
	 */
	public PreCommitErrorNotification(String type, String message) {
		this.type = Objects.requireNonNull(type);
		// A null message becomes "", so getMessage and the message comparison never see null.
		this.message = message != null ? message : "";
	}

	/**
	 * The checks run in order, so a type listed in both sets would behave as one per type. For
	 * example, two FILE_SIZE_LIMIT errors on different files collapse into one. Two
	 * FILE_EXCLUDED_BY_PROJECT_CONFIGURATION errors with different messages are both shown.
	 */
	@Override
	public boolean isSubsumedBy(PreCommitErrorNotification that) {
		// must have the same type
		if (!Objects.equals(this.type, that.getType())) {
			return false;
		}

		// SHOW_ONLY_ONE_PER_TYPE can always be subsumed if they have the same type
		if (SHOW_ONLY_ONE_PER_TYPE.contains(this.type)) {
			return true;
		}

		// SHOW_ONLY_ONE_PER_MESSAGE can be subsumed only if they have the same error message
		if (SHOW_ONLY_ONE_PER_MESSAGE.contains(type)) {
			return Objects.equals(this.message, that.getMessage());
		}

		// Type not in the above ones cannot be subsumed
		return false;
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportPreCommitError(this);
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}

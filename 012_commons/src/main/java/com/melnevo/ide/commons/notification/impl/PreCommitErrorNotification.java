package com.melnevo.ide.commons.notification.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;

import org.solmerio.engine.index.shared.PreCommit3Result;

/**
 * Precommit errors Melnevo returns. This should be the only place where pre-commit error names are stored. There is
 * no point in storing user facing info here, this belongs into the INotificationVisitor.
 */
public final class PreCommitErrorNotification implements INotification<PreCommitErrorNotification> {

	/**
	 * These error types will always only applied once. Even if the message is different. If an error already exists of
	 * this type, subsequent notifications with the same type are ignored.
	 */
	@VisibleForTesting
	static final ImmutableSet<String> SHOW_ONLY_ONE_PER_TYPE = ImmutableSet.of(
			PreCommit3Result.EPrecommit3ErrorType.PRECOMMIT_COMMIT_ANALYSIS_DISABLED_ON_SERVER.toString(),
			PreCommit3Result.EPrecommit3ErrorType.FILE_COUNT_LIMIT.toString(),
			PreCommit3Result.EPrecommit3ErrorType.FILE_SIZE_LIMIT.toString(),
			PreCommit3Result.EPrecommit3ErrorType.USER_TIME_LIMIT.toString(),
			PreCommit3Result.EPrecommit3ErrorType.MELNEVO_LICENSE_ERROR.toString(),
			PreCommit3Result.EPrecommit3ErrorType.NO_VALID_CONNECTOR.toString(),
			PreCommit3Result.EPrecommit3ErrorType.ANALYSIS_NOT_LIVE.toString(),
			"PRE_COMMIT_NOT_SUPPORTED"
	);

	/**
	 * These error types will always only applied once for each unique message. If an error already exists of this type
	 * and with the same message, subsequent notifications are ignored.
	 */
	@VisibleForTesting
	static final ImmutableSet<String> SHOW_ONLY_ONE_PER_MESSAGE = ImmutableSet.of(
			PreCommit3Result.EPrecommit3ErrorType.PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL.toString(),
			PreCommit3Result.EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION.toString(),
			PreCommit3Result.EPrecommit3ErrorType.BRANCH_UNKNOWN.toString()
	);

	/** The code of the error, usually the name of a PreCommit3Result.EPrecommit3ErrorType. */
	private final String type;
	/** The server supplied error message. */
	private final String message;
	/** The proposed severity by the server. True if it is an error, false if it is a warning. */
	private final boolean error;

	public PreCommitErrorNotification(String type, String message, boolean isError) {
		// A null type throws NullPointerException here, so isSubsumedBy can compare types without
		// a null check.
		this.type = Objects.requireNonNull(type);
		// A null message is stored as an empty string, so getMessage never returns null and a null
		// message matches an empty one.
		this.message = message != null ? message : "";
		this.error = isError;
	}

	@Override
	public boolean isSubsumedBy(PreCommitErrorNotification that) {
		// Notifications of different types never subsume each other, whichever set they belong to.
		if (!Objects.equals(type, that.getType())) {
			return false;
		}
		// For these types only one notification is kept; message and severity are ignored.
		if (SHOW_ONLY_ONE_PER_TYPE.contains(type)) {
			return true;
		}
		// Same type and equal message text subsumes; differing messages are kept as separate
		// notifications.
		if (SHOW_ONLY_ONE_PER_MESSAGE.contains(type)) {
			return Objects.equals(message, that.getMessage());
		}
		// Types in neither set are never subsumed, so even identical notifications count as
		// distinct.
		return false;
	}

	@Override
	public void accept(INotificationVisitor visitor) {
		visitor.reportPreCommitError(this);
	}

	/**
	 * The code of the error, usually the name of a PreCommit3Result.EPrecommit3ErrorType.
	 */
	public String getType() {
		return type;
	}

	/**
	 * The server supplied error message.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * The proposed severity by the server. True if it is an error, false if it is a warning.
	 */
	public boolean isError() {
		return error;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}

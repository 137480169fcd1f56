package com.melnevo.ide.commons.notification.impl;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.notification.INotification;

import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Class including the error type to display in a precommit error notification to the user.
 *
 * Similar messages are classified so that the same setting does not lead to multiple notifications, see the sets
 * below.
 */
public final class PreCommitErrorNotification implements INotification<PreCommitErrorNotification> {

	/**
	 * Pre-commit result types where the same enum/string type will only trigger a single notification. So this is for
	 * general error types that do not need to be tracked in more detail.
	 */
	@VisibleForTesting
	static final Set<String> SHOW_ONLY_ONE_PER_TYPE = CollectionUtils.asHashSet(
			PreCommit3Result.EPrecommit3ErrorType.PRECOMMIT_COMMIT_ANALYSIS_DISABLED_ON_SERVER.toString(),
			PreCommit3Result.EPrecommit3ErrorType.FILE_COUNT_LIMIT.toString(),
			PreCommit3Result.EPrecommit3ErrorType.FILE_SIZE_LIMIT.toString(),
			PreCommit3Result.EPrecommit3ErrorType.USER_TIME_LIMIT.toString(),
			PreCommit3Result.EPrecommit3ErrorType.MELNEVO_LICENSE_ERROR.toString(),
			PreCommit3Result.EPrecommit3ErrorType.NO_VALID_CONNECTOR.toString(),
			"PRE_COMMIT_NOT_SUPPORTED"
	);

	/**
	 * Pre-commit result types where the notification will be triggered for each different message, including the same
	 * type multiple times.
	 */
	@VisibleForTesting
	static final Set<String> SHOW_ONLY_ONE_PER_MESSAGE = CollectionUtils.asHashSet(
			PreCommit3Result.EPrecommit3ErrorType.PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL.toString(),
			PreCommit3Result.EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION.toString()
	);

	/**
	 * Types are strings, so the sets can hold values with no enum constant, such as
	 * PRE_COMMIT_NOT_SUPPORTED.
	 */
	private final String type;
	private final String message;

	/**
	 * Create a notification for precommit errors
	 *
	 * @param type    The type of the precommit error.
	 * @param message A detailed message describing the precommit error or {@code null} if no further information exists
	 */
	public PreCommitErrorNotification(String type, String message) {
		this.type = Objects.requireNonNull(type);
		// A null message becomes "", so getMessage never returns null and a per-message comparison
		// treats two missing messages as equal.
		this.message = message != null ? message : "";
	}

	/**
	 * Different types never subsume each other. A type in SHOW_ONLY_ONE_PER_TYPE subsumes
	 * regardless of message. A type in SHOW_ONLY_ONE_PER_MESSAGE subsumes only with an equal
	 * message. Any other type never subsumes, so even an identical notification stands alone.
	 */
	@Override
	public boolean isSubsumedBy(PreCommitErrorNotification that) {
		if (!Objects.equals(this.type, that.type)) {
			return false;
		}
		// This check comes first, so a type placed in both sets would be treated per type.
		if (SHOW_ONLY_ONE_PER_TYPE.contains(type)) {
			return true;
		}
		if (SHOW_ONLY_ONE_PER_MESSAGE.contains(type)) {
			return Objects.equals(this.message, that.message);
		}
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

/*
 * Represents one problem reported by a pre-commit analysis, identified by a type string and an
 * optional message. Through implies it decides which repeated problems collapse into one. The two
 * sets split types into those shown once regardless of message and those shown once per distinct
 * message; any other type never implies another, even an equal one. Equality and hashing still use
 * both fields.
 */
package com.melnevo.ide.commons.notification.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.client.impl.v87.PreCommit3Result87Dto;
import com.melnevo.ide.commons.lang.IdeToStringHelpers;
import com.melnevo.ide.commons.notification.ENotificationSeverity;
import com.melnevo.ide.commons.notification.INotification;
import com.melnevo.ide.commons.notification.services.ENotificationVisibility;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Shows the given pre-commit problem that the user might want to resolve before committing. Most of these messages come
 * from {@link PreCommit3Result87Dto.EPrecommit3ErrorType}, others should be added within this class.
 */
public final class PreCommitProblemNotification implements INotification<PreCommitProblemNotification> {

	/**
	 * Types whose repeats are redundant whatever the message; besides enum names it holds a
	 * literal type that is not taken from that enum.
	 */
	@VisibleForTesting
	static final ImmutableSet<String> SHOW_ONLY_ONE_PER_TYPE = ImmutableSet.of(
			PreCommit3Result87Dto.EPrecommit3ErrorType.PRECOMMIT_COMMIT_ANALYSIS_DISABLED_ON_SERVER.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.FILE_COUNT_LIMIT.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.FILE_SIZE_LIMIT.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.USER_TIME_LIMIT.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.MELNEVO_LICENSE_ERROR.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.NO_VALID_CONNECTOR.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.ANALYSIS_NOT_LIVE.toString(),
			"PRE_COMMIT_NOT_SUPPORTED");

	/**
	 * Types where each distinct message counts once; if a type were in both sets, the per-type
	 * check, which runs first, would win.
	 */
	@VisibleForTesting
	static final ImmutableSet<String> SHOW_ONLY_ONE_PER_MESSAGE = ImmutableSet.of(
			PreCommit3Result87Dto.EPrecommit3ErrorType.PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.FILE_EXCLUDED_BY_PROJECT_CONFIGURATION.toString(),
			PreCommit3Result87Dto.EPrecommit3ErrorType.BRANCH_UNKNOWN.toString(),
			"POLLING_TIME_OUT");

	private final String type;
	private final String message;

	public PreCommitProblemNotification(String type, @Nullable String message) {
		this.type = Objects.requireNonNull(type);
		// A null message becomes the empty string, so null and "" compare alike in implies and
		// equals.
		this.message = Strings.nullToEmpty(message);
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public boolean implies(PreCommitProblemNotification that) {
		// Different types never imply each other, whichever set they are in.
		if (!Objects.equals(type, that.type)) {
			return false;
		}
		if (SHOW_ONLY_ONE_PER_TYPE.contains(type)) {
			return true;
		}
		// Example: BRANCH_UNKNOWN with message "a" implies another BRANCH_UNKNOWN with "a" but not
		// one with "b".
		if (SHOW_ONLY_ONE_PER_MESSAGE.contains(type)) {
			return Objects.equals(message, that.message);
		}
		// Unlisted types return false, overriding the default that equal notifications imply each
		// other, so no instance of such a type suppresses another, even an identical one.
		return false;
	}

	@Override
	public void accept(INotificationVisitor visitor, ENotificationSeverity severity, ENotificationVisibility visibility) {
		visitor.reportPreCommitProblem(visibility, severity, this);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PreCommitProblemNotification)) {
			return false;
		}
		PreCommitProblemNotification that = (PreCommitProblemNotification) other;
		return Objects.equals(this.type, that.type) && Objects.equals(this.message, that.message);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, message);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}

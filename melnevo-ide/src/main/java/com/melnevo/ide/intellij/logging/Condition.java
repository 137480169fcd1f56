/*
 * Immutable value describing one log event by logger name, marker and level, used as the input
 * when matching against Rule objects. findMatching asks each Rule in turn and keeps the first hit.
 */
package com.melnevo.ide.intellij.logging;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.util.lang.IdeToStringHelpers;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;

/**
 * Describes a log message by its logger, marker and level.
 */
public final class Condition {

	private final String logger;

	private final Marker marker;

	private final Level level;

	/**
	 * Only the level must be non-null; logger and marker may be null, and a rule that restricts
	 * them will then not match.
	 */
	public Condition(String logger, Marker marker, Level level) {
		Preconditions.checkNotNull(level);
		this.logger = logger;
		this.marker = marker;
		this.level = level;
	}

	public String getLogger() {
		return logger;
	}

	public Marker getMarker() {
		return marker;
	}

	public Level getLevel() {
		return level;
	}

	/**
	 * Finds the first rule matching this condition.
	 */
	public Optional<Rule> findMatching(Rule... rules) {
		// Rules are tried in array order and the first match wins, so earlier rules shadow later
		// overlapping ones; an empty array gives an empty Optional.
		return Stream.of(rules).filter(rule -> rule.matches(this)).findFirst();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		Condition that = (Condition) other;
		// All three fields take part, matching hashCode, so equal conditions hash alike when used
		// as map keys.
		return Objects.equals(level, that.level) && Objects.equals(logger, that.logger) && Objects
				.equals(marker, that.marker);
	}

	@Override
	public int hashCode() {
		return Objects.hash(level, logger, marker);
	}

	@Override
	public String toString() {
		return IdeToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}

/*
 * Log4j "Rule" plugin, built from configuration attributes through RuleBuilder, that tests a
 * Condition. Each of logger, marker and level is an optional filter: null accepts anything,
 * otherwise all set filters must pass. The key is the only required attribute.
 */
package com.melnevo.ide.intellij.logging;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginBuilderFactory;
import org.apache.logging.log4j.core.config.plugins.validation.constraints.Required;
import org.apache.logging.log4j.core.util.NameUtil;

/**
 * A rule that checks if a log message matches the rule's conditions including logger, marker and level. It is
 * identified by its key.
 */
@Plugin(name = "Rule", category = "Core", printObject = true)
public final class Rule {

	private final String key;

	private final String logger;

	private final String marker;

	private final Level level;

	private Rule(String key, String logger, String marker, Level level) {
		Preconditions.checkNotNull(key);
		this.key = key;
		this.logger = logger;
		this.marker = marker;
		this.level = level;
	}

	public String getKey() {
		return key;
	}

	public String getLogger() {
		return logger;
	}

	public String getMarker() {
		return marker;
	}

	public Level getLevel() {
		return level;
	}

	/**
	 * Check if the given {@link Condition} matches this rule.
	 */
	public boolean matches(Condition condition) {
		// Cheapest check first; each part returns true when its filter is unset.
		return matchesLevel(condition) && matchesMarker(condition) && matchesLogger(condition);
	}

	private boolean matchesLevel(Condition condition) {
		if (level == null) {
			return true;
		}
		// Matches events at the rule's level or more severe: a rule at INFO accepts a WARN or
		// ERROR condition but not DEBUG.
		return level.isLessSpecificThan(condition.getLevel());
	}

	private boolean matchesMarker(Condition condition) {
		if (marker == null) {
			return true;
		}
		// A condition without a marker never passes a marker filter; isInstanceOf also accepts
		// markers whose parents carry the rule's marker name.
		return condition.getMarker() != null && condition.getMarker().isInstanceOf(marker);
	}

	private boolean matchesLogger(Condition condition) {
		if (logger == null) {
			return true;
		}

		String name = condition.getLogger();

		// Strips the last dot segment each round until the name equals the rule's logger or runs
		// out, so rule "a.b" matches logger "a.b.c" ("a.b.c" to "a.b"), while rule "x" walks
		// "a.b", "a" and down to null and fails.
		while (name != null && !name.equals(logger)) {
			name = NameUtil.getSubName(name);
		}

		return name != null;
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
		Rule that = (Rule) other;
		// The key is part of equality, so two rules with the same filters but different keys are
		// different.
		return Objects.equals(key, that.key) && Objects.equals(logger, that.logger) && Objects
				.equals(marker, that.marker) && Objects.equals(level, that.level);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, logger, marker, level);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("key", key).add("level", level).add("logger", logger)
				.add("marker", marker).toString();
	}

	/**
	 * Log4j calls this to create the builder and fills its annotated fields from the configuration
	 * attributes.
	 */
	@PluginBuilderFactory
	public static RuleBuilder newBuilder() {
		return new RuleBuilder();
	}

	/**
	 * A builder for log4j rules.
	 */
	public static class RuleBuilder implements org.apache.logging.log4j.core.util.Builder<Rule> {

		/**
		 * Log4j's validation rejects a configuration without a key; in code, build() with no key
		 * fails on the constructor's null check.
		 */
		@PluginBuilderAttribute("key")
		@Required(message = "No key provided")
		private String key;

		@PluginBuilderAttribute("logger")
		private String logger;

		@PluginBuilderAttribute("marker")
		private String marker;

		@PluginBuilderAttribute("level")
		private Level level;

		public RuleBuilder setKey(String key) {
			this.key = key;
			return this;
		}

		public RuleBuilder setLogger(String logger) {
			this.logger = logger;
			return this;
		}

		public RuleBuilder setMarker(String marker) {
			this.marker = marker;
			return this;
		}

		public RuleBuilder setLevel(Level level) {
			this.level = level;
			return this;
		}

		@Override
		public Rule build() {
			// Leaving logger, marker or level unset builds a rule that ignores that part of the
			// condition.
			return new Rule(key, logger, marker, level);
		}
	}

}

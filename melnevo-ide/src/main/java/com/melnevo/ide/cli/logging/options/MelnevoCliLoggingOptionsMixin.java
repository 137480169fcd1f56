/*
 * Holds the debug and trace logging categories that picocli fills in from the -d/--debug and
 * -t/--trace options and hands out as sets through the ILoggingOptions getters. Each setter turns
 * the parsed list into an immutable set, and the INHERIT scope makes both options available on
 * subcommands too.
 */
package com.melnevo.ide.cli.logging.options;

import com.google.common.collect.ImmutableSet;
import com.melnevo.cli.logging.ILoggingOptions;

import java.util.List;
import java.util.Set;

import picocli.CommandLine;

/**
 * Logging options from the CLI option group.
 */
public class MelnevoCliLoggingOptionsMixin implements ILoggingOptions<EMelnevoCliLoggingCategory> {

	/**
	 * Starts empty, so a getter returns an empty set, not null, when its option is not given.
	 */
	private ImmutableSet<EMelnevoCliLoggingCategory> debugCategories = ImmutableSet.of();
	private ImmutableSet<EMelnevoCliLoggingCategory> traceCategories = ImmutableSet.of();

	/**
	 * Because arity is 0..1 with a fallback, a bare "-d" yields [ALL], while "-d A,B" is split on
	 * commas into [A, B].
	 */
	@CommandLine.Option(names = { "-d", "--debug" }, paramLabel = "DEBUG_CATEGORY", split = ",", arity = "0..1", fallbackValue = "ALL", description = "The categories for which to log debug information (one or more of ${COMPLETION-CANDIDATES}), separated by commas. If none are given, information is logged for ${FALLBACK-VALUE} categories.", scope = CommandLine.ScopeType.INHERIT)
	public void setDebugCategories(List<EMelnevoCliLoggingCategory> debugCategories) {
		// copyOf drops duplicates and keeps first-seen order, so [A, A, B] becomes {A, B}.
		this.debugCategories = ImmutableSet.copyOf(debugCategories);
	}

	/**
	 * Returns the debug logging categories.
	 */
	@Override
	public Set<EMelnevoCliLoggingCategory> getDebugCategories() {
		return debugCategories;
	}

	@CommandLine.Option(names = { "-t", "--trace" }, paramLabel = "TRACE_CATEGORY", split = ",", arity = "0..1", fallbackValue = "ALL", description = "The categories for which to log trace and debug information (one or more of ${COMPLETION-CANDIDATES}), separated by commas. If none are given, information is logged for ${FALLBACK-VALUE} categories.", scope = CommandLine.ScopeType.INHERIT)
	public void setTraceCategories(List<EMelnevoCliLoggingCategory> traceCategories) {
		this.traceCategories = ImmutableSet.copyOf(traceCategories);
	}

	/**
	 * Returns the trace logging categories.
	 */
	@Override
	public Set<EMelnevoCliLoggingCategory> getTraceCategories() {
		return traceCategories;
	}
}

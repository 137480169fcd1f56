/*
 * Holds the category sets chosen with the debug and trace options, which picocli fills through the
 * annotated setters and the logging setup reads through the getters. Both sets start empty, so
 * with neither option given no category is selected. With INHERIT scope, the options are also
 * accepted on subcommands.
 */
package com.melnevo.ide.cli.logging.options;

import com.google.common.collect.ImmutableSet;
import com.melnevo.cli.logging.ILoggingOptions;

import java.util.List;
import java.util.Set;

import picocli.CommandLine;

/**
 * Melnevo CLI specific usage of logging options.
 */
public class LoggingOptions implements ILoggingOptions<EMelnevoCliLoggingCategory> {

	private ImmutableSet<EMelnevoCliLoggingCategory> debugCategories = ImmutableSet.of();
	private ImmutableSet<EMelnevoCliLoggingCategory> traceCategories = ImmutableSet.of();

	/**
	 * With arity 0..1, a bare -d supplies the fallback ALL, while -d CLIENT,VCS is split on the
	 * comma into two categories.
	 */
	@CommandLine.Option(names = {"-d", "--debug"}, paramLabel = "DEBUG_CATEGORY", split = ",", arity = "0..1", fallbackValue = "ALL",
			description = "The categories for which to log debug information (one or more of ${COMPLETION-CANDIDATES}), separated by commas. "
					+ "If none are given, information is logged for ${FALLBACK-VALUE} categories.",
			scope = CommandLine.ScopeType.INHERIT)
	public void setDebugCategories(List<EMelnevoCliLoggingCategory> debugCategories) {
		// Copying into an ImmutableSet drops duplicates, so -d VCS,VCS yields a single category.
		this.debugCategories = ImmutableSet.copyOf(debugCategories);
	}

	public Set<EMelnevoCliLoggingCategory> getDebugCategories() {
		return debugCategories;
	}

	/**
	 * Parsed the same way as the debug option; per its description, trace also includes debug
	 * output.
	 */
	@CommandLine.Option(names = {"-t", "--trace"}, paramLabel = "TRACE_CATEGORY", split = ",", arity = "0..1", fallbackValue = "ALL",
			description = "The categories for which to log trace and debug information (one or more of ${COMPLETION-CANDIDATES}), separated by commas. "
					+ "If none are given, information is logged for ${FALLBACK-VALUE} categories.",
			scope = CommandLine.ScopeType.INHERIT)
	public void setTraceCategories(List<EMelnevoCliLoggingCategory> traceCategories) {
		this.traceCategories = ImmutableSet.copyOf(traceCategories);
	}

	public Set<EMelnevoCliLoggingCategory> getTraceCategories() {
		return traceCategories;
	}

}

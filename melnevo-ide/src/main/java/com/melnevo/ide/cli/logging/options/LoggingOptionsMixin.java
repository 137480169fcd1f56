package com.melnevo.ide.cli.logging.options;

import com.google.common.collect.ImmutableSet;

import java.util.List;

import picocli.CommandLine;

/**
 * Default logging options for Melnevo IDE CLI commands
 */
public class LoggingOptionsMixin {

	/**
	 * Both sets start empty, so no category logs at debug or trace unless an option is given.
	 */
	private ImmutableSet<ELoggingCategory> debugCategories = ImmutableSet.of();
	private ImmutableSet<ELoggingCategory> traceCategories = ImmutableSet.of();

	/**
	 * With arity 0..1 and fallback ALL, a bare "-d" selects ALL, while "-d CLIENT,VCS" selects two
	 * categories through the comma split. INHERIT scope makes the option available on every
	 * subcommand.
	 */
	@CommandLine.Option(names = {"-d", "--debug"}, paramLabel = "CATEGORY", split = ",", arity = "0..1", fallbackValue = "ALL", description = "" +
			"The categories for which to log debug information " +
			"(one or more of ${COMPLETION-CANDIDATES}), separated by commas. " +
			"If none are given, information is logged for ${FALLBACK-VALUE} categories.", scope = CommandLine.ScopeType.INHERIT)
	public void setDebugCategories(List<ELoggingCategory> debugCategories) {
		// Replaces the previous set rather than merging with it, and drops duplicate categories.
		this.debugCategories = ImmutableSet.copyOf(debugCategories);
	}

	@CommandLine.Option(names = {"-t", "--trace"}, paramLabel = "CATEGORY", split = ",", arity = "0..1", fallbackValue = "ALL", description = "" +
			"The categories for which to log trace and debug information " +
			"(one or more of ${COMPLETION-CANDIDATES}), separated by commas. " +
			"If none are given, information is logged for ${FALLBACK-VALUE} categories.", scope = CommandLine.ScopeType.INHERIT)
	public void setTraceCategories(List<ELoggingCategory> traceCategories) {
		this.traceCategories = ImmutableSet.copyOf(traceCategories);
	}

	/**
	 * The logging categories for which to log debug information and above.
	 * Includes the {@link #getTraceCategories()}.
	 */
	public ImmutableSet<ELoggingCategory> getDebugCategories() {
		return debugCategories;
	}

	/**
	 * The logging categories for which to log trace information and above.
	 */
	public ImmutableSet<ELoggingCategory> getTraceCategories() {
		return traceCategories;
	}

}

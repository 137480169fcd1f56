package com.melnevo.ide.cli.logging.options;

import com.google.common.collect.ImmutableSet;
import com.melnevo.cli.logging.ILoggingCategory;

/** The logging categories for which the CLI and services reports logging output. */
public enum ELoggingCategory implements ILoggingCategory {

	/** All loggers. */
	ALL,

	/** The client library loggers. */
	CLIENT("com.melnevo.ide.commons.client", "com.melnevo.ide.cli.client"),

	/** The findings loggers. */
	FINDINGS("com.melnevo.ide.commons.findings", "com.melnevo.ide.cli.findings"),

	/** The model loggers. */
	MODEL("com.melnevo.ide.commons.model", "com.melnevo.ide.cli.model"),

	/** The mappings logger. */
	MAPPINGS("com.melnevo.ide.commons.mappings", "com.melnevo.ide.cli.mappings"),

	/** The plugin logger. */
	PLUGIN("com.melnevo.ide.commons.plugin", "com.melnevo.ide.cli.plugin"),

	/** The server credentials and configuration loggers. */
	SERVERS("com.melnevo.ide.commons.servers", "com.melnevo.ide.cli.servers"),

	/** The version control system loggers. */
	VCS("com.melnevo.ide.commons.vcs", "com.melnevo.ide.cli.vcs"),

	/** All other loggers for components provided by Melnevo Ingerations. */
	OTHER("com.melnevo.ide"),

	/**
	 * The terminator is on its own line so constants can be added or reordered without touching
	 * it.
	 */
	;

	/**
	 * ALL has an empty set, so it is not a concrete category. OTHER's prefix also covers every
	 * package of the other categories.
	 */
	private final ImmutableSet<String> loggerPrefixes;

	private ELoggingCategory(String... loggerPrefixes) {
		// copyOf drops duplicate prefixes and detaches the set from the varargs array.
		this.loggerPrefixes = ImmutableSet.copyOf(loggerPrefixes);
	}

	@Override
	public ImmutableSet<String> getLoggerPrefixes() {
		return loggerPrefixes;
	}
}

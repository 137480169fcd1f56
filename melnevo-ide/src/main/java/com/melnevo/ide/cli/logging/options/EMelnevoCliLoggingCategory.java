/*
 * Enumerates the logging categories a CLI user can select, each mapped to the logger name prefixes
 * it covers. The logger context factory receives this enum class, and the logging options parse
 * category names given on the command line into these constants.
 */
package com.melnevo.ide.cli.logging.options;

import com.google.common.collect.ImmutableSet;
import com.melnevo.cli.logging.ILoggingCategory;

/**
 * All Melnevo CLI-specific logging categories.
 */
public enum EMelnevoCliLoggingCategory implements ILoggingCategory {
	/**
	 * ALL passes no prefixes, so its prefix set is empty.
	 */
	ALL,
	CLIENT("com.melnevo.ide.commons.client", "com.melnevo.ide.cli.client"),
	CONFIG("com.melnevo.ide.config"),
	FINDINGS("com.melnevo.ide.commons.findings", "com.melnevo.ide.cli.findings"),
	MAPPINGS("com.melnevo.ide.commons.mappings", "com.melnevo.ide.cli.mappings"),
	MODEL("com.melnevo.ide.commons.model", "com.melnevo.ide.cli.model"),
	PLUGIN("com.melnevo.ide.commons.plugin", "com.melnevo.ide.cli.plugin"),
	SERVERS("com.melnevo.ide.commons.servers", "com.melnevo.ide.cli.servers"),
	TEST_INTELLIGENCE("com.melnevo.ide.commons.ti", "com.melnevo.ide.cli.ti"),
	VCS("com.melnevo.ide.commons.vcs", "com.melnevo.ide.cli.vcs"),
	/**
	 * OTHER covers the whole com.melnevo.ide prefix, which also starts every more specific prefix
	 * listed above.
	 */
	OTHER("com.melnevo.ide");

	private final ImmutableSet<String> loggerPrefixes;

	EMelnevoCliLoggingCategory(String... loggerPrefixes) {
		// Copies the varargs into an immutable set, so repeated prefixes collapse and the getter
		// can hand out the set directly.
		this.loggerPrefixes = ImmutableSet.copyOf(loggerPrefixes);
	}

	@Override
	public ImmutableSet<String> getLoggerPrefixes() {
		return loggerPrefixes;
	}
}

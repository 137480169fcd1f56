/*
 * Holds the branch override that picocli parses from -b or --branch; the setter rejects blank
 * names, so branch() returns either null, when the option was not given, or a non-blank name.
 */
package com.melnevo.ide.cli.mappings.options;

import org.apache.logging.log4j.util.Strings;
import org.checkerframework.checker.nullness.qual.Nullable;

import picocli.CommandLine;

public class MappingsOptions {

	private @Nullable String branch;

	@CommandLine.Option(names = { "-b", "--branch" }, paramLabel = "BRANCH", description = "The branch to use, overriding any provided given in the '.melnevo.toml' or by the VCS.")
	public MappingsOptions branch(String branch) {
		if (Strings.isBlank(branch)) {
			// Throwing TypeConversionException makes picocli report an invalid option value
			// instead of failing with a generic error.
			throw new CommandLine.TypeConversionException("Branch name must not be empty");
		}
		this.branch = branch;
		return this;
	}

	public @Nullable String branch() {
		return branch;
	}
}

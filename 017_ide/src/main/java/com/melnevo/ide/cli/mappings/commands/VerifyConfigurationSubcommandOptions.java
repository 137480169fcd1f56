/*
 * Holds the single optional DIRECTORY argument and the --quiet flag of verify-configuration. A
 * regular file given as DIRECTORY is replaced by its parent directory. An absent argument is
 * resolved lazily to the working directory.
 */
package com.melnevo.ide.cli.mappings.commands;

import com.melnevo.ide.cli.options.OptionUtils;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Files;
import java.nio.file.Path;

import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.Spec;

public class VerifyConfigurationSubcommandOptions {

	@Spec
	private CommandSpec spec;

	private ResourceReference directory;

	private boolean quiet = false;

	@Parameters(index = "0", arity = "0..1", paramLabel = "DIRECTORY", description = "The directory" +
			" for which to verify the configuration. The default is the current working directory.")
	public VerifyConfigurationSubcommandOptions directory(Path directory) {
		// A file argument stands for the directory containing it
		if (Files.isRegularFile(directory)) {
			// A bare relative name has no parent. For example, "x.toml" gives null, so its
			// absolute form, <cwd>/x.toml, is used instead, and that yields <cwd>. Directories and
			// paths that do not exist skip this branch unchanged.
			directory = directory.getParent() != null ? directory.getParent() : directory.toAbsolutePath().getParent();
		}
		this.directory = OptionUtils.asResourceReference(directory, spec);
		return this;
	}

	public ResourceReference directory() throws ParameterException {
		// The working directory is resolved once and cached in the field. Resolving it may raise a
		// ParameterException.
		if (directory == null) {
			directory = OptionUtils.getCurrentWorkingDirectory(spec);
		}
		return directory;
	}

	@Option(names = "--quiet", description = "Only print errors and warnings will be shown.")
	public VerifyConfigurationSubcommandOptions quiet(boolean quiet) {
		this.quiet = quiet;
		return this;
	}

	public boolean quiet() {
		return quiet;
	}
}

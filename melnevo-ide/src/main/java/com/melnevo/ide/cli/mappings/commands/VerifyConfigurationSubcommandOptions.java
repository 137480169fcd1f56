/*
 * Holds the optional DIRECTORY argument and the --quiet flag for verify-configuration, turning the
 * path into a resource reference through OptionUtils with the injected spec.
 */
package com.melnevo.ide.cli.mappings.commands;

import com.melnevo.ide.cli.options.OptionUtils;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Files;
import java.nio.file.Path;

import picocli.CommandLine;

/**
 * Options of the {@link VerifyConfigurationSubcommand}.
 */
public class VerifyConfigurationSubcommandOptions {

	@CommandLine.Spec
	private CommandLine.Model.CommandSpec spec;

	private ResourceReference directory;
	private boolean quiet = false;

	@CommandLine.Parameters(index = "0", arity = "0..1", paramLabel = "DIRECTORY",
			description = "The directory for which to verify the configuration. "
					+ "The default is the current working directory.")
	public void setDirectory(Path directory) {
		// A regular file is replaced by its parent, so passing dir/.melnevo.toml verifies dir.
		if (Files.isRegularFile(directory)) {
			// The path is made absolute first because a bare relative name such as x.toml has no
			// parent.
			directory = directory.toAbsolutePath().getParent();
		}
		this.directory = OptionUtils.asResourceReference(directory, spec);
	}

	public ResourceReference getDirectory() throws CommandLine.ParameterException {
		// Null means no argument was parsed; the working directory is then stored as the default.
		if (directory == null) {
			directory = OptionUtils.getCurrentWorkingDirectory(spec);
		}
		return directory;
	}

	@CommandLine.Option(names = "--quiet",
			description = "Only print errors and warnings will be shown.")
	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	public boolean isQuiet() {
		return quiet;
	}
}

/*
 * Collects the positional paths and the --line and --open-on-pre-commit-branch settings for the
 * open-in-browser subcommand. The command spec injected by picocli is handed to OptionUtils
 * whenever a path becomes a resource reference, both while parsing and when the working-directory
 * default is resolved.
 */
package com.melnevo.ide.cli.mappings.commands;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.options.OptionUtils;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Path;
import java.util.List;

import picocli.CommandLine;

/**
 * Options of {@link OpenInBrowserSubcommand}.
 */
public class OpenInBrowserSubcommandOptions {

	@CommandLine.Spec
	private CommandLine.Model.CommandSpec spec;

	/**
	 * Empty until PATHS are parsed; getPaths replaces an empty list with the working directory.
	 */
	private ImmutableList<ResourceReference> paths = ImmutableList.of();
	/**
	 * Stays 0 when --line is not given.
	 */
	private int line = 0;
	private boolean openOnPreCommitBranch = false;

	@CommandLine.Parameters(index = "0", arity = "0..*", paramLabel = "PATHS",
			description = "One or more files and directories to open in the Web browser. " +
					"The default is the current working directory.")
	public void setPaths(List<Path> paths) {
		// Each path is converted eagerly during parsing, so a path given as "src" becomes one
		// resource reference resolved with the spec.
		this.paths = paths.stream()
				.map(path -> OptionUtils.asResourceReference(path, spec))
				.collect(ImmutableList.toImmutableList());
	}

	public ImmutableList<ResourceReference> getPaths() throws CommandLine.ParameterException {
		// The default is resolved lazily and stored back, so later calls return the same list;
		// resolving it can throw a ParameterException.
		if (paths.isEmpty()) {
			paths = ImmutableList.of(OptionUtils.getCurrentWorkingDirectory(spec));
		}
		return paths;
	}

	@CommandLine.Option(names = "--line",
			description = "The number of the line in the file(s) which should be opened. "
					+ "For paths denoting a directory, this option is ignored.s")
	public void setLine(int line) {
		this.line = line;
	}

	public int getLine() {
		return line;
	}

	@CommandLine.Option(names = "--open-on-pre-commit-branch",
			description = "Opens the Melnevo UI for the pre-commit branch (based on the current branch and "
					+ "username) instead of for the current branch.")
	public void setOpenOnPreCommitBranch(boolean openOnPreCommitBranch) {
		this.openOnPreCommitBranch = openOnPreCommitBranch;
	}

	public boolean isOpenOnPreCommitBranch() {
		return openOnPreCommitBranch;
	}

}

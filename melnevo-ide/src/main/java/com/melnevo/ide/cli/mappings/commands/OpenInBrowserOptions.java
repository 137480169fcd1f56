/*
 * Gathers the arguments for opening files in a web browser: one or more positional paths, an
 * optional line number and a pre-commit-branch flag. picocli injects the command spec and then
 * calls the setters; setPaths uses that spec to turn each Path into a ResourceReference through
 * OptionUtils.
 */
package com.melnevo.ide.cli.mappings.commands;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.options.OptionUtils;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Path;
import java.util.List;

import picocli.CommandLine;

public class OpenInBrowserOptions {

	/**
	 * setPaths passes this spec to OptionUtils, so it must be injected before picocli binds PATHS.
	 */
	@CommandLine.Spec
	private CommandLine.Model.CommandSpec spec;

	/**
	 * Empty until PATHS is bound; arity 1..* means a successful parse supplies at least one path.
	 */
	private ImmutableList<ResourceReference> paths = ImmutableList.of();
	/**
	 * Stays 0, meaning no line, when --line is not given.
	 */
	private int line = 0;
	private boolean openOnPreCommitBranch = false;

	@CommandLine.Parameters(paramLabel = "PATHS", index = "0", arity = "1..*", description = "One or more files and directories to open in the Web browser.")
	public void setPaths(List<Path> paths) {
		// Keeps argument order, so two paths give two references in the order typed.
		this.paths = paths.stream().map(path -> OptionUtils.asResourceReference(path, spec))
				.collect(ImmutableList.toImmutableList());
	}

	/**
	 * Returns the paths to open.
	 */
	public ImmutableList<ResourceReference> getPaths() {
		return paths;
	}

	/**
	 * Sets the line number to open; {@code 0} means no line.
	 */
	@CommandLine.Option(names = "--line", description = "The number of the line in the file(s) which should be opened. " + "For paths denoting a directory, this option is ignored.s")
	public void setLine(int line) {
		this.line = line;
	}

	/**
	 * Returns the selected line, or {@code 0}.
	 */
	public int getLine() {
		return line;
	}

	@CommandLine.Option(names = "--open-on-pre-commit-branch", description = "Opens the Melnevo UI for the pre-commit branch (based on the current branch and username) instead of for the current branch.")
	public void setOpenOnPreCommitBranch(boolean openOnPreCommitBranch) {
		this.openOnPreCommitBranch = openOnPreCommitBranch;
	}

	/**
	 * Returns {@code true} iff the user requested to open the pre-commit branch.
	 */
	public boolean isOpenOnPreCommitBranch() {
		return openOnPreCommitBranch;
	}
}

/*
 * Holds the arguments of the open-in-browser subcommand. Picocli calls the annotated fluent
 * setters while parsing, and the subcommand reads the no-argument getters afterwards. Without
 * arguments, the path list is empty, the line is 0 and the pre-commit flag is false.
 */
package com.melnevo.ide.cli.mappings.commands;

import static com.google.common.collect.ImmutableList.toImmutableList;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.options.OptionUtils;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Path;
import java.util.List;

import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.Spec;

public class OpenInBrowserSubcommandOptions {

	/**
	 * Injected by picocli and passed to OptionUtils, both when converting paths and when resolving
	 * the working directory.
	 */
	@Spec
	private CommandSpec spec;

	private ImmutableList<ResourceReference> paths = ImmutableList.of();

	/**
	 * A line of 0 stands for "--line not given". The MCP adapter also maps a missing line to 0.
	 */
	private int line = 0;

	private boolean openOnPreCommitBranch = false;

	@Parameters(index = "0", arity = "0..*", paramLabel = "PATHS", description = "One or more files and directories to open in the Web browser. The default is the " +
				"current working directory.")
	public OpenInBrowserSubcommandOptions paths(List<Path> paths) {
		// Paths are converted at parse time in the order given, and duplicates are kept.
		this.paths = paths.stream()
			.map(path -> OptionUtils.asResourceReference(path, spec))
			.collect(toImmutableList());
		return this;
	}

	/** Falls back to the current working directory if no paths were given. */
	public ImmutableList<ResourceReference> paths() throws ParameterException {
		// The fallback is written back into the field, so later calls return the same list without
		// resolving the working directory again.
		if (paths.isEmpty()) {
			paths = ImmutableList.of(OptionUtils.getCurrentWorkingDirectory(spec));
		}
		return paths;
	}

	@Option(names = "--line", description = "The number of the line in the file(s) which should " +
			"be opened. For paths denoting a directory, this option is ignored.s")
	public OpenInBrowserSubcommandOptions line(int line) {
		this.line = line;
		return this;
	}

	public int line() {
		return line;
	}

	@Option(names = "--open-on-pre-commit-branch", description = "Opens the Melnevo UI for the " +
			"pre-commit branch (based on the current branch and username) instead of for the current branch.")
	public OpenInBrowserSubcommandOptions openOnPreCommitBranch(boolean openOnPreCommitBranch) {
		this.openOnPreCommitBranch = openOnPreCommitBranch;
		return this;
	}

	public boolean openOnPreCommitBranch() {
		return openOnPreCommitBranch;
	}
}

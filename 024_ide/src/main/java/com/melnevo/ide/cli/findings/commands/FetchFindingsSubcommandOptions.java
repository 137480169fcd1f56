/*
 * Holds the fetch-findings options parsed by picocli: the per-request findings cap and the paths.
 * Invalid input is reported as a picocli ParameterException on the owning command line. Getters
 * turn unset values into an empty OptionalInt or the current working directory, and the options
 * also supply the renderer that warns about truncated fetches.
 */
package com.melnevo.ide.cli.findings.commands;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.findings.impl.IFindingsFetchSuccessRenderer;
import com.melnevo.ide.cli.findings.impl.TruncatedFetchWarningsRenderer;
import com.melnevo.ide.cli.options.OptionUtils;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import picocli.CommandLine;

/**
 * Options of the {@link FetchFindingsSubcommand}.
 */
public class FetchFindingsSubcommandOptions {

	@CommandLine.Spec
	private CommandLine.Model.CommandSpec spec;

	/**
	 * Zero means the option was not given; the setter rejects values below 1, so zero can only
	 * come from this default.
	 */
	private int maxFindings = 0;
	private ImmutableList<ResourceReference> paths = ImmutableList.of();

	/**
	 * Adds the option for the maximum number of findings per request.
	 */
	@CommandLine.Option(names = "--max-findings", description = "Restrict the number of findings fetched per request.")
	public FetchFindingsSubcommandOptions maxFindings(int maxFindings) {
		if (maxFindings < 1) {
			throw new CommandLine.ParameterException(this.spec.commandLine(),
					"The maximum number of findings to fetch per request cannot be less than 1.");
		}
		this.maxFindings = maxFindings;
		return this;
	}

	/**
	 * @see #maxFindings(int)
	 */
	public OptionalInt maxFindings() {
		if (this.maxFindings == 0) {
			return OptionalInt.empty();
		}
		return OptionalInt.of(this.maxFindings);
	}

	/** Adds the path argument. */
	@CommandLine.Parameters(index = "0", arity = "0..*", paramLabel = "PATHS", description = "One or more files or directories "
			+ "(but no mixture of both) for which to fetch findings. "
			+ "Defaults to the current working directory.")
	public FetchFindingsSubcommandOptions paths(List<Path> paths) {
		// Checked on the raw paths before any conversion, so a rejected argument list leaves the
		// previously stored paths untouched.
		if (mixesFilesAndDirectories(paths)) {
			throw new CommandLine.ParameterException(this.spec.commandLine(),
					"A mixture of files and directories is not supported.");
		}

		this.paths = paths.stream()
				.map(path -> OptionUtils.asResourceReference(path, this.spec))
				.collect(ImmutableList.toImmutableList());
		return this;
	}

	private static boolean mixesFilesAndDirectories(List<Path> paths) {
		// partitioningBy always yields both keys, so neither get returns null. Paths that are not
		// directories, including ones that do not exist, land in the files partition. For [src,
		// Main.java] with src a directory, both lists are non-empty and the result is true; an
		// empty list gives false.
		Map<Boolean, List<Path>> partitions = paths.stream().collect(Collectors.partitioningBy(path -> Files.isDirectory(path)));
		List<Path> directories = partitions.get(true);
		List<Path> files = partitions.get(false);
		return !directories.isEmpty() && !files.isEmpty();
	}

	/**
	 * @see #paths(List)
	 */
	public ImmutableList<ResourceReference> paths() throws CommandLine.ParameterException {
		// The default is resolved lazily on the first call and stored in the field, so later calls
		// return the same list.
		if (this.paths.isEmpty()) {
			this.paths = ImmutableList.of(OptionUtils.getCurrentWorkingDirectory(this.spec));
		}
		return this.paths;
	}

	/**
	 * Creates the warning renderer for the supplied command line.
	 */
	public ImmutableList<IFindingsFetchSuccessRenderer> getRenderers(CommandLine commandLine) {
		return ImmutableList.of(new TruncatedFetchWarningsRenderer(commandLine.getErr(),
				commandLine.getColorScheme(), this));
	}
}

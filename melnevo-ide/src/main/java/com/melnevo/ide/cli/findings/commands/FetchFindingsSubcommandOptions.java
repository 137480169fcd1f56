/*
 * Holds the positional paths and the --max-findings value for fetch-findings, checks both as
 * picocli sets them, and supplies defaults when they were not given. The injected CommandSpec lets
 * a failed check be raised as a picocli ParameterException tied to this command line.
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
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.Spec;

public class FetchFindingsSubcommandOptions {

	@Spec
	private CommandSpec spec;

	/**
	 * Zero marks the option as unset, and because the setter rejects anything below 1, a value
	 * given on the command line can never produce 0.
	 */
	private int maxFindings = 0;
	private ImmutableList<ResourceReference> paths = ImmutableList.of();

	@Option(names = "--max-findings", description = "Restrict the number of findings fetched per request.")
	public void setMaxFindings(int maxFindings) {
		if (maxFindings < 1) {
			throw new ParameterException(spec.commandLine(),
					"The maximum number of findings to fetch per request cannot be less than 1.");
		}
		this.maxFindings = maxFindings;
	}

	public OptionalInt getMaxFindings() {
		return maxFindings == 0 ? OptionalInt.empty() : OptionalInt.of(maxFindings);
	}

	@Parameters(index = "0", arity = "0..*", paramLabel = "PATHS", description = "One or more files or directories "
			+ "(but no mixture of both) for which to fetch findings. Defaults to the current working directory.")
	public void setPaths(List<Path> paths) {
		if (mixesFilesAndDirectories(paths)) {
			throw new ParameterException(spec.commandLine(), "A mixture of files and directories is not supported.");
		}

		this.paths = paths.stream().map(path -> OptionUtils.asResourceReference(path, spec))
				.collect(ImmutableList.toImmutableList());
	}

	/**
	 * Files.isDirectory returns false for paths that do not exist, so those count as files. For
	 * example, 'src' plus 'Main.java' returns true, while two files alone return false.
	 * partitioningBy always creates both keys, so neither get returns null.
	 */
	private static boolean mixesFilesAndDirectories(List<Path> paths) {
		Map<Boolean, List<Path>> partitions = paths.stream()
				.collect(Collectors.partitioningBy(path -> Files.isDirectory(path)));
		List<Path> directories = partitions.get(true);
		List<Path> files = partitions.get(false);
		return !directories.isEmpty() && !files.isEmpty();
	}

	public ImmutableList<ResourceReference> getPaths() throws ParameterException {
		// When no paths were given, the working directory is stored in the field, so later calls
		// return the same cached default.
		if (paths.isEmpty()) {
			paths = ImmutableList.of(OptionUtils.getCurrentWorkingDirectory(spec));
		}
		return paths;
	}

	public ImmutableList<IFindingsFetchSuccessRenderer> getRenderers(CommandLine commandLine) {
		// The warnings renderer receives these options and writes to picocli's error stream using
		// its colour scheme.
		return ImmutableList
				.of(new TruncatedFetchWarningsRenderer(commandLine.getErr(), commandLine.getColorScheme(), this));
	}
}

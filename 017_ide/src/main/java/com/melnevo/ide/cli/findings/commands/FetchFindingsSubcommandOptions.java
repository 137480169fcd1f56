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

/** Command line options for {@link FetchFindingsSubcommand}. */
public class FetchFindingsSubcommandOptions {

	/**
	 * Subcommand specification injected by PicoCli.
	 * <p>
	 * This is required to report errors related to CLI argument parsing.
	 * </p>
	 */
	@Spec
	private CommandSpec spec;

	/**
	 * Zero means "not set". The setter rejects values below 1, so zero never comes from the user.
	 */
	private int maxFindings = 0;

	private ImmutableList<ResourceReference> paths = ImmutableList.of();

	@Option(names = { "--max-findings" }, description = "Restrict the number of findings fetched per request.")
	public FetchFindingsSubcommandOptions maxFindings(int maxFindings) {
		// Picocli reports a ParameterException as a usage error. It needs the command line from
		// the injected spec.
		if (maxFindings < 1) {
			throw new ParameterException(spec.commandLine(),
					"The maximum number of findings to fetch per request cannot be less than 1.");
		}
		this.maxFindings = maxFindings;
		return this;
	}

	/** The maximum number of findings to fetch per request (empty means: as many as possible). */
	public OptionalInt maxFindings() {
		if (maxFindings == 0) {
			return OptionalInt.empty();
		}
		return OptionalInt.of(maxFindings);
	}

	@Parameters(index = "0", arity = "0..*", paramLabel = "PATHS", description = "One or more files or directories (but no mixture of both) for which to fetch findings. The default is the current working directory.")
	public FetchFindingsSubcommandOptions paths(List<Path> paths) {
		// A path that does not exist counts as a file, because Files.isDirectory returns false for
		// it.
		if (mixesFilesAndDirectories(paths)) {
			throw new ParameterException(spec.commandLine(), "A mixture of files and directories is not supported.");
		}
		this.paths = paths.stream().map(path -> OptionUtils.asResourceReference(path, spec)).collect(ImmutableList.toImmutableList());
		return this;
	}

	private static boolean mixesFilesAndDirectories(List<Path> paths) {
		Map<Boolean, List<Path>> partitions = paths.stream()
				.collect(Collectors.partitioningBy(file -> Files.isDirectory(file)));
		// partitioningBy always holds both keys, so neither list is null, even for no paths.
		List<Path> directories = partitions.get(true);
		List<Path> files = partitions.get(false);
		return !directories.isEmpty() && !files.isEmpty();
	}

	/** Paths (files or directories) for which the findings shall be fetched. */
	public ImmutableList<ResourceReference> paths() throws ParameterException {
		// The default is resolved on first read and then kept. No arguments at all also select the
		// current directory.
		if (paths.isEmpty()) {
			paths = ImmutableList.of(OptionUtils.getCurrentWorkingDirectory(spec));
		}
		return paths;
	}

	/** Returns renderers that warn about truncated fetches on the error stream. */
	public ImmutableList<IFindingsFetchSuccessRenderer> getRenderers(CommandLine commandLine) {
		// The renderer gets this options object along with the error stream and colors.
		return ImmutableList.of(
				new TruncatedFetchWarningsRenderer(commandLine.getErr(), commandLine.getColorScheme(), this));
	}
}

/*
 * Collects the paths for which findings are fetched, converting each one to a resource reference
 * while picocli parses it. The paths must be all files or all directories, and a mix is rejected
 * during parsing with a ParameterException. When no path was given, the first call to getPaths
 * falls back to the current working directory and keeps it.
 */
package com.melnevo.ide.cli.findings.commands;

import com.google.common.collect.ImmutableList;
import com.melnevo.ide.cli.options.OptionUtils;
import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.Spec;

/**
 * Options to control finding selection.
 * <p>
 * Can be mixed in to commands via {@link picocli.CommandLine.Mixin} for easy reuse.
 */
public class FetchFindingsOptions {

	@Spec
	private CommandSpec spec;

	private ImmutableList<ResourceReference> paths = ImmutableList.of();

	@Parameters(index = "0", arity = "0..*", paramLabel = "PATHS", description = "One or more files or directories (but no mixture of both) for which to fetch findings. The default is the current working directory.")
	public void setPaths(List<Path> paths) {
		if (mixesFilesAndDirectories(paths)) {
			throw new ParameterException(spec.commandLine(), "A mixture of files and directories is not supported.");
		}
		this.paths = paths.stream()
				.map(path -> OptionUtils.asResourceReference(path, spec))
				.collect(ImmutableList.toImmutableList());
	}

	private static boolean mixesFilesAndDirectories(List<Path> paths) {
		// partitioningBy always creates both the true and the false key, so neither list below is
		// null. A path that does not exist is not a directory, so it lands in the file list. For
		// example, [src, Main.java] gives one directory and one file, so the result is true.
		Map<Boolean, List<Path>> partitions = paths.stream()
				.collect(Collectors.partitioningBy(path -> Files.isDirectory(path)));
		List<Path> directories = partitions.get(true);
		List<Path> files = partitions.get(false);
		return !directories.isEmpty() && !files.isEmpty();
	}

	/** The paths to fetch findings for. */
	public ImmutableList<ResourceReference> getPaths() throws ParameterException {
		if (paths.isEmpty()) {
			// The fallback is stored in the field, so later calls return the same list.
			paths = ImmutableList.of(OptionUtils.getCurrentWorkingDirectory(spec));
		}
		return paths;
	}
}

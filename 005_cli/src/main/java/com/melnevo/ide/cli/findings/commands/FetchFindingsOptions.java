/*
 * Collects the positional paths of a findings fetch command. picocli injects the command spec,
 * then passes the paths to the setter. The setter rejects any mix of directories and files, and
 * converts each path to a resource reference that callers read back as an immutable list.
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

import picocli.CommandLine;

/** Options for the {@code fetch-findings} command. */
public class FetchFindingsOptions {

	@CommandLine.Spec
	private CommandLine.Model.CommandSpec spec;

	private ImmutableList<ResourceReference> paths = ImmutableList.of();

	@CommandLine.Parameters(index = "0", arity = "1..*", paramLabel = "PATHS", description = "One or more files or directories "
			+ "(but no mixture of both) for which to fetch findings.")
	public void setPaths(List<Path> paths) {
		// Throwing picocli's parameter exception fails the parse with this message, and paths
		// keeps its previous value.
		if (mixesFilesAndDirectories(paths)) {
			throw new CommandLine.ParameterException(spec.commandLine(),
					"A mixture of files and directories is not supported.");
		}

		this.paths = paths.stream()
				.map(path -> OptionUtils.asResourceReference(path, spec))
				.collect(ImmutableList.toImmutableList());
	}

	private static boolean mixesFilesAndDirectories(List<Path> paths) {
		Map<Boolean, List<Path>> partitions = paths.stream()
				.collect(Collectors.partitioningBy(Files::isDirectory));
		List<Path> directories = partitions.get(true);
		List<Path> files = partitions.get(false);
		// partitioningBy always yields both keys, so neither list is null. A path that does not
		// exist is not a directory and counts as a file, so [src, Foo.java] returns true.
		return !directories.isEmpty() && !files.isEmpty();
	}

	public ImmutableList<ResourceReference> getPaths() throws CommandLine.ParameterException {
		return paths;
	}

}

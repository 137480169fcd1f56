/*
 * Converts command-line paths and the process working directory into file or folder resource
 * references, turning invalid input into picocli parameter errors bound to the command.
 */
package com.melnevo.ide.cli.options;

import com.melnevo.ide.commons.model.ResourceReference;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;

import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.ParameterException;

/** Utility methods for working with option instances. */
public class OptionUtils {

	/** Converts the given {@link Path} to a {@link ResourceReference}. */
	public static ResourceReference asResourceReference(Path path, CommandSpec spec) throws ParameterException {
		// Regular files are checked before directories; a path that is neither, such as a missing
		// one, falls through to the exception.
		if (Files.isRegularFile(path)) {
			// Made absolute and normalized first, so a relative "a/../b" yields the same URI as
			// "b" under the working directory.
			return ResourceReference.forFile(path.toAbsolutePath().normalize().toUri());
		} else if (Files.isDirectory(path)) {
			return ResourceReference.forFolder(path.toAbsolutePath().normalize().toUri());
		}
		throw new ParameterException(spec.commandLine(), MessageFormat.format("Path ''{0}'' does not exist.", path));
	}

	/** Returns the current working directory. */
	public static ResourceReference getCurrentWorkingDirectory(CommandSpec spec) throws ParameterException {
		// The user.dir system property holds the JVM's working directory.
		Path currentDir = Path.of(System.getProperty("user.dir"));
		if (Files.isDirectory(currentDir)) {
			return ResourceReference.forFolder(currentDir.toAbsolutePath().normalize().toUri());
		} else {
			throw new ParameterException(spec.commandLine(),
					MessageFormat.format("Current working directory ''{0}'' is not a valid directory.", currentDir));
		}
	}
}

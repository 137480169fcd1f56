package com.melnevo.ide.cli.util.picocli;

import java.io.PrintWriter;
import java.text.MessageFormat;

import picocli.CommandLine;

/** Facilitates outputting command outputs. */
public class PicocliOutput {

	private PicocliOutput() {
		// Hide constructor to prevent instantiation in favor of only static methods
	}

	/**
	 * Prints an error to the error stream of the given command line. The error will have a colorized output corresponding to the provided color scheme.
	 */
	public static void error(CommandLine commandLine, String pattern, Object... arguments) {
		// Writes to the command line's own error writer, using its color scheme.
		error(commandLine.getErr(), commandLine.getColorScheme(), pattern, arguments);
	}

	/**
	 * Prints an error to the given writer. The error will have a colorized output corresponding to the provided color scheme.
	 */
	public static void error(
			PrintWriter writer,
			CommandLine.Help.ColorScheme colorScheme,
			String pattern,
			Object... arguments) {
		// The pattern follows MessageFormat rules: braces mark arguments and single quotes escape,
		// so a literal apostrophe must be written as two.
		writer.println(colorScheme.errorText(MessageFormat.format(pattern, arguments)).toString());
	}
}

/*
 * Sits in the picocli execution chain and checks the root command's --license flag. When the flag
 * is set, it runs a separate license command that shares the main command's writers and colors.
 * Otherwise it hands the parse to the wrapped strategy, and it always does so when arguments are
 * unmatched.
 */
package com.melnevo.ide.cli.commands;

import java.util.Objects;

import picocli.CommandLine;

/**
 * Prints license information and exits if the user provides the flag {@code --license}.
 */
public class LicenseExecutionStrategy implements CommandLine.IExecutionStrategy {

	private final CommandLine.IExecutionStrategy next;

	public LicenseExecutionStrategy(CommandLine.IExecutionStrategy next) {
		this.next = Objects.requireNonNull(next);
	}

	@Override
	public int execute(CommandLine.ParseResult parseResult) throws CommandLine.ExecutionException {
		if (!parseResult.unmatched().isEmpty()) {
			// Unmatched arguments are left to the next strategy.
			return next.execute(parseResult);
		}

		// The flag lives on the root command instance, so it is read there whichever subcommand
		// was parsed.
		RootCommand rootCommand = parseResult.commandSpec().root().commandLine().getCommand();
		if (rootCommand.isLicenseRequested()) {
			return executeLicenseCommand(parseResult);
		}
		return next.execute(parseResult);
	}

	private static int executeLicenseCommand(CommandLine.ParseResult parseResult) {
		CommandLine mainCommandLine = parseResult.commandSpec().commandLine();
		CommandLine licenseCommandLine = new CommandLine(new LicenseSubcommand());
		// Shared so that license text and errors reach the same writers as the main command's
		// output.
		copySettings(mainCommandLine, licenseCommandLine);
		return licenseCommandLine.execute();
	}

	private static void copySettings(CommandLine from, CommandLine to) {
		to.setOut(from.getOut());
		to.setErr(from.getErr());
		to.setColorScheme(from.getColorScheme());
	}
}

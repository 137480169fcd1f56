/*
 * Defines the root command of the command-line client with picocli, registering its subcommands, a
 * logging mixin, a license flag and the text shown for --version. The static entry point
 * parseAndExecute builds a CommandLine whose factory wraps picocli's default factory with an
 * optional model transformer. It then sets a nested execution strategy: logging around license
 * handling around RunLast. It runs the arguments through that strategy and returns the resulting
 * exit code, which main passes to System.exit.
 */
package com.melnevo.ide.cli.commands;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.Resources;
import com.melnevo.cli.logging.LoggingExecutionStrategy;
import com.melnevo.ide.cli.findings.commands.FetchFindingsSubcommand;
import com.melnevo.ide.cli.findings.commands.FlagFindingSubcommand;
import com.melnevo.ide.cli.findings.commands.PreCommitSubcommand;
import com.melnevo.ide.cli.logging.options.LoggingOptions;
import com.melnevo.ide.cli.mappings.commands.OpenInBrowserSubcommand;
import com.melnevo.ide.cli.mappings.commands.VerifyConfigurationSubcommand;
import com.melnevo.ide.cli.mcp.commands.McpSubcommand;
import com.melnevo.ide.cli.ti.commands.FetchImpactedTestsSubcommand;
import com.melnevo.ide.cli.util.picocli.DynamicModelTransformer;
import com.melnevo.ide.cli.util.picocli.FactoryWithDynamicModelTransformer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

import picocli.CommandLine;

/**
 * The melnevo-dev command.
 */
@CommandLine.Command(name = "melnevo-dev", versionProvider = RootCommand.class, description = "Command-line client for Melnevo.", descriptionHeading = "%n", parameterListHeading = "%nParameters:%n", optionListHeading = "%nOptions:%n", commandListHeading = "%nCommands:%n", footerHeading = "%n", footer = "Refer to <https://docs.melnevo.com/reference/cli/melnevo-dev/> for further information.", sortOptions = false, abbreviateSynopsis = true, mixinStandardHelpOptions = true, showAtFileInUsageHelp = true, usageHelpAutoWidth = true, scope = CommandLine.ScopeType.INHERIT, modelTransformer = DynamicModelTransformer.class, subcommands = {

		PreCommitSubcommand.class,

		FetchFindingsSubcommand.class,

		OpenInBrowserSubcommand.class,

		// the workflow for test impact analysis support
		FetchImpactedTestsSubcommand.class,

		// utilities
		VerifyConfigurationSubcommand.class, GenerateCompletionSubcommand.class,

		McpSubcommand.class,

		CommandLine.HelpCommand.class,

		LicenseSubcommand.class,

		FlagFindingSubcommand.class })
public class RootCommand implements CommandLine.IVersionProvider {

	// Picocli fills this field with the mixin instance when the CommandLine is built and writes
	// the parsed logging options into that same object, so parseAndExecute can hand it to the
	// execution strategy before parsing happens.
	@CommandLine.Mixin
	private LoggingOptions loggingOptions;

	// Because help is true, picocli does not demand required options when this flag is given, and
	// INHERIT scope makes the flag available on every subcommand as well.
	@CommandLine.Option(names = { "--license", "--licence" }, description = "Show license information and exit.", help = true, scope = CommandLine.ScopeType.INHERIT)
	private boolean licenseRequested;

	public boolean isLicenseRequested() {
		return licenseRequested;
	}

	/**
	 * Main method of the tool.
	 */
	public static void main(String[] args) {
		// Passing null means the factory is built without a model transformer.
		int exitCode = parseAndExecute(null, args);
		System.exit(exitCode);
	}

	/** Parses the given string arguments and executes the desired command. */
	@VisibleForTesting
	public static int parseAndExecute(@Nullable DynamicModelTransformer modelTransformer, String... args) {
		// Picocli creates subcommands and other components through this factory, which also
		// carries the optional model transformer.
		CommandLine commandLine = new CommandLine(new RootCommand(),
				new FactoryWithDynamicModelTransformer(CommandLine.defaultFactory(), modelTransformer));
		// Enum-typed option values then match their constants regardless of letter case.
		commandLine.setCaseInsensitiveEnumValuesAllowed(true);
		// Returns the same RootCommand instance passed to the constructor, so its loggingOptions
		// field is the one picocli populates.
		RootCommand rootCommand = commandLine.getCommand();
		// The strategies nest from the outside in: logging first, then license handling, then
		// RunLast. RunLast executes the most specific command matched, so when the arguments name
		// a subcommand, that subcommand runs instead of the root.
		LoggingExecutionStrategy<?> executionStrategy = new LoggingExecutionStrategy<>(rootCommand.loggingOptions,
				new LicenseExecutionStrategy(new CommandLine.RunLast()));
		commandLine.setExecutionStrategy(executionStrategy);
		// Parses and executes in one step, and returns picocli's exit code for success, usage
		// errors or failures.
		return commandLine.execute(args);
	}

	@Override
	public String[] getVersion() {
		// Picocli replaces ${ROOT-COMMAND-NAME} with the root command name, giving for example
		// "melnevo-dev development version".
		return new String[] { String.format("${ROOT-COMMAND-NAME} %s", getBuildVersionNumber()),
				formatProperties("Java %s (%s %s)", "java.version", "java.vm.name", "java.vm.version"),
				formatProperties("%s %s (%s)", "os.name", "os.version", "os.arch") };
	}

	/** Returns the build version number, or "development version" if it is not known. */
	public static String getBuildVersionNumber() {
		// Used when version.txt is not on the classpath or cannot be read.
		return findBuildVersionNumber().orElse("development version");
	}

	/** Returns the build version number. */
	public static Optional<String> findBuildVersionNumber() {
		try {
			// The leading slash resolves version.txt from the classpath root, and the file's
			// contents are returned unchanged, including any trailing newline. A missing resource
			// makes getResource throw IllegalArgumentException, which the catch below turns into
			// an empty result.
			return Optional
					.of(Resources.toString(Resources.getResource(RootCommand.class, "/version.txt"), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException | IOException e) {
			return Optional.empty();
		}
	}

	private static String formatProperties(String format, String... properties) {
		// Each property name is replaced by its system property value, in order. For example, "%s
		// %s (%s)" with os.name, os.version and os.arch could give "Linux 6.1 (amd64)". A property
		// that is not set becomes null, which String.format prints as "null".
		return String.format(format, Arrays.stream(properties).map(System::getProperty).toArray());
	}
}

/*
 * Builds the picocli command tree for the melnevo-dev tool and runs it, returning an exit code.
 * main delegates to parseAndExecute, which creates the root command through a factory that carries
 * an optional model transformer, allows case-insensitive enum values and installs a chain of
 * execution strategies: logging around license handling around RunLast. The same class acts as
 * version provider and prints three lines: the build version from a classpath resource, the Java
 * runtime and the operating system. The license flag and the other root options are inherited by
 * every subcommand.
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
import com.melnevo.ide.cli.util.picocli.DynamicModelTransformer;
import com.melnevo.ide.cli.util.picocli.FactoryWithDynamicModelTransformer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.checkerframework.checker.nullness.qual.Nullable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.HelpCommand;
import picocli.CommandLine.IVersionProvider;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.RunLast;
import picocli.CommandLine.ScopeType;

/**
 * The root command of the {@code melnevo-dev} tool.
 * <p>
 * For mixins, note that a mixin with the same name cannot be used for two (sub-)commands. Each mixin must be unique!
 * </p>
 */
@Command(name = "melnevo-dev", versionProvider = RootCommand.class, description = "Command-line client for Melnevo.", descriptionHeading = "%n", parameterListHeading = "%nParameters:%n", optionListHeading = "%nOptions:%n", commandListHeading = "%nCommands:%n", footerHeading = "%n", footer = "Refer to <https://docs.example/reference/cli/dev-client/> for further information.", sortOptions = false, abbreviateSynopsis = true, mixinStandardHelpOptions = true, showAtFileInUsageHelp = true, usageHelpAutoWidth = true, scope = ScopeType.INHERIT, modelTransformer = DynamicModelTransformer.class,

		subcommands = { PreCommitSubcommand.class,

				FetchFindingsSubcommand.class,

				OpenInBrowserSubcommand.class,

				VerifyConfigurationSubcommand.class,

				GenerateCompletionSubcommand.class,

				McpSubcommand.class,

				// default HelpCommand provided by picocli, so user can call <root command> help <subcommand>; hidden,
				// as the mixinStandardHelpOptions make it accessible from the command line "anyway"
				HelpCommand.class,

				LicenseSubcommand.class,

				FlagFindingSubcommand.class })
public class RootCommand implements IVersionProvider {

	// Picocli creates this mixin when the CommandLine is built, so parseAndExecute can hand the
	// instance to the logging strategy before parsing fills it.
	@Mixin
	private LoggingOptions loggingOptions;

	// Both spellings are accepted; help = true makes picocli skip required-option checks when it
	// is given, and INHERIT exposes it on every subcommand.
	@Option(names = { "--license", "--licence" }, description = "Show license information and exit.", help = true, scope = ScopeType.INHERIT)
	private boolean licenseRequested;

	public boolean isLicenseRequested() {
		return licenseRequested;
	}

	public static void main(String[] args) {
		// A null transformer is the production path; tests call parseAndExecute directly with
		// their own.
		int exitCode = parseAndExecute(null, args);
		System.exit(exitCode);
	}

	/**
	 * Parses the given arguments and runs the application. The return value is the exit code.
	 */
	@VisibleForTesting
	public static int parseAndExecute(@Nullable DynamicModelTransformer modelTransformer, String... args) {
		// Every command class, this one and each subcommand, is created through this factory,
		// which wraps picocli's default one together with the optional transformer.
		CommandLine commandLine = new CommandLine(new RootCommand(),
				new FactoryWithDynamicModelTransformer(CommandLine.defaultFactory(), modelTransformer));
		commandLine.setCaseInsensitiveEnumValuesAllowed(true);
		// Returns the RootCommand instance passed above, whose loggingOptions mixin is already
		// set.
		RootCommand rootCommand = commandLine.getCommand();

		// Order matters: logging wraps the license check, which wraps RunLast, so only the last
		// subcommand matched on the command line is run.
		LoggingExecutionStrategy<?> executionStrategy = new LoggingExecutionStrategy<>(rootCommand.loggingOptions,
				new LicenseExecutionStrategy(new RunLast()));
		commandLine.setExecutionStrategy(executionStrategy);

		return commandLine.execute(args);
	}

	@Override
	public String[] getVersion() {
		// ${ROOT-COMMAND-NAME} is a picocli variable that is filled in when the version help is
		// printed.
		return new String[] { String.format("${ROOT-COMMAND-NAME} %s", getBuildVersionNumber()),
				formatProperties("Java %s (%s %s)", "java.version", "java.vm.name", "java.vm.version"),
				formatProperties("%s %s (%s)", "os.name", "os.version", "os.arch") };
	}

	/** Returns the full melnevo-dev build version. */
	public static String getBuildVersionNumber() {
		try {
			// The leading slash makes the lookup absolute on the classpath; Guava's getResource
			// throws IllegalArgumentException when version.txt is absent, and the content is
			// returned as is, including any trailing newline.
			return Resources.toString(Resources.getResource(RootCommand.class, "/version.txt"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | IOException e) {
			return "development version";
		}
	}

	private static String formatProperties(String format, String... properties) {
		// Each property name is swapped for its system property value in order, so "Java %s (%s
		// %s)" becomes Java, the version, then VM name and VM version in parentheses; a missing
		// property prints as "null".
		return String.format(format,
				Arrays.stream(properties).map(System::getProperty).toArray());
	}
}

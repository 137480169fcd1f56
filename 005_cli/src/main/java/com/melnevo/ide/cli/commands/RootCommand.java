/*
 * Defines the top-level picocli command with its subcommands, help and version output, and turns
 * an argument array into an exit code. parseAndExecute builds the CommandLine through a factory
 * given the optional model transformer. It then wraps picocli's run-last behaviour in a license
 * check, and that in a logging strategy fed by this command's logging options. The --license flag
 * is inherited by subcommands. Version text joins a bundled version.txt resource with Java and OS
 * system properties.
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

import org.checkerframework.checker.nullness.qual.Nullable;

import picocli.CommandLine;

@CommandLine.Command(versionProvider = RootCommand.class,
		name = "melnevo-dev",
		commandListHeading = "%nCommands:%n",
		descriptionHeading = "%n",
		parameterListHeading = "%nParameters:%n",
		optionListHeading = "%nOptions:%n",
		footerHeading = "%n",
		footer = "Refer to <https://docs.melnevo.com/reference/cli/melnevo-dev/> for further information.",
		description = "Command-line client for Melnevo.",
		sortOptions = false,
		abbreviateSynopsis = true,
		mixinStandardHelpOptions = true,
		showAtFileInUsageHelp = true,
		usageHelpAutoWidth = true,
		scope = CommandLine.ScopeType.INHERIT,
		modelTransformer = DynamicModelTransformer.class,
		subcommands = {
				PreCommitSubcommand.class,
				FetchFindingsSubcommand.class,
				OpenInBrowserSubcommand.class,
				FetchImpactedTestsSubcommand.class,
				VerifyConfigurationSubcommand.class,
				GenerateCompletionSubcommand.class,
				McpSubcommand.class,
				CommandLine.HelpCommand.class,
				LicenseSubcommand.class,
				FlagFindingSubcommand.class,
		})
public class RootCommand implements CommandLine.IVersionProvider {

	@CommandLine.Mixin
	private LoggingOptions loggingOptions;

	@CommandLine.Option(names = {"--license", "--licence"}, description = "Show license information and exit.", help = true, scope = CommandLine.ScopeType.INHERIT)
	private boolean licenseRequested;

	public boolean isLicenseRequested() {
		return licenseRequested;
	}

	public static void main(String[] args) {
		// Runs with no model transformer and ends the JVM with the exit code picocli returns.
		int exitCode = parseAndExecute(null, args);
		System.exit(exitCode);
	}

	@VisibleForTesting
	public static int parseAndExecute(@Nullable DynamicModelTransformer modelTransformer, String... args) {
		CommandLine commandLine = new CommandLine(new RootCommand(), new FactoryWithDynamicModelTransformer(CommandLine.defaultFactory(), modelTransformer));
		commandLine.setCaseInsensitiveEnumValuesAllowed(true);
		// The instance picocli built is read back so the logging strategy gets the same options
		// object that parsing fills.
		RootCommand rootCommand = commandLine.getCommand();
		// Wrapping order from outside in is logging, then the license check, then RunLast, which
		// executes only the most specific command that was parsed.
		LoggingExecutionStrategy<?> executionStrategy = new LoggingExecutionStrategy<>(rootCommand.loggingOptions, new LicenseExecutionStrategy(new CommandLine.RunLast()));
		commandLine.setExecutionStrategy(executionStrategy);
		return commandLine.execute(args);
	}

	@Override
	public String[] getVersion() {
		// Each element becomes one line of --version output, and picocli fills in
		// ${ROOT-COMMAND-NAME}.
		return new String[]{
				String.format("${ROOT-COMMAND-NAME} %s", getBuildVersionNumber()),
				formatProperties("Java %s (%s %s)", "java.version", "java.vm.name", "java.vm.version"),
				formatProperties("%s %s (%s)", "os.name", "os.version", "os.arch")
		};
	}

	public static String getBuildVersionNumber() {
		try {
			// getResource throws IllegalArgumentException when the resource is absent, so both
			// that and a read failure fall back to the placeholder text. Found content is returned
			// exactly as read, trailing newline included.
			return Resources.toString(Resources.getResource(RootCommand.class, "/version.txt"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | IOException ignored) {
		}
		return "development version";
	}

	private static String formatProperties(String format, String... properties) {
		// Property values fill the %s slots in order, so java.version, java.vm.name and
		// java.vm.version fill "Java %s (%s %s)", and a missing property prints as null.
		return String.format(format, Arrays.stream(properties).map(System::getProperty).toArray());
	}
}

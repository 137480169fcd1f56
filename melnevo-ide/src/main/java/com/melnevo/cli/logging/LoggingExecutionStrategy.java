package com.melnevo.cli.logging;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.spi.LoggerContext;

import picocli.CommandLine;

/**
 * Sets up logging according to the parsed {@link ILoggingOptions} before executing the command with the next
 * strategy. Log output goes to the error writer of the command line, at the levels selected per category.
 *
 * @param <C> the enum of the logging categories
 */
public class LoggingExecutionStrategy<C extends Enum<C> & ILoggingCategory> implements CommandLine.IExecutionStrategy {

	private final ILoggingOptions<C> loggingOptions;

	private final CommandLine.IExecutionStrategy next;

	/**
	 * Creates the strategy. The options are read only when a command is executed, so they may be filled in by
	 * parsing after this constructor ran.
	 */
	public LoggingExecutionStrategy(ILoggingOptions<C> loggingOptions, CommandLine.IExecutionStrategy next) {
		this.loggingOptions = Objects.requireNonNull(loggingOptions);
		this.next = Objects.requireNonNull(next);
	}

	@Override
	public int execute(CommandLine.ParseResult parseResult)
			throws CommandLine.ExecutionException, CommandLine.ParameterException {
		CommandLine commandLine = parseResult.commandSpec().commandLine();
		LoggerContext loggerContext = LogManager.getContext(false);
		if (loggerContext instanceof PicocliLoggerContext<?> picocliLoggerContext) {
			picocliLoggerContext.configure(loggingOptions.getDebugCategories(), loggingOptions.getTraceCategories(),
					commandLine.getErr(), commandLine.getColorScheme());
		}
		return next.execute(parseResult);
	}
}

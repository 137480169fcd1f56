package com.melnevo.cli.logging;

import com.google.common.collect.ImmutableSet;

import java.io.PrintWriter;
import java.net.URI;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.MessageFactory;
import org.apache.logging.log4j.message.ParameterizedMessageFactory;
import org.apache.logging.log4j.spi.AbstractLogger;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.LoggerContext;
import org.apache.logging.log4j.spi.LoggerContextFactory;
import org.apache.logging.log4j.spi.LoggerRegistry;
import org.checkerframework.checker.nullness.qual.Nullable;

import picocli.CommandLine;

/**
 * A Log4j logger context for picocli programs. Its loggers write to the error writer of the running command line,
 * and each logger logs at the level its {@linkplain ILoggingCategory logging category} was selected for: trace, debug
 * or, if its category was not selected, not at all. The selection is made by {@link LoggingExecutionStrategy}.
 *
 * @param <C> the enum of the logging categories
 */
public class PicocliLoggerContext<C extends Enum<C> & ILoggingCategory> implements LoggerContext {

	/** The level of loggers whose category was not selected. */
	private static final Level UNSELECTED_LEVEL = Level.OFF;

	private final Class<C> categoriesClass;

	private final LoggerRegistry<PicocliLogger> loggerRegistry = new LoggerRegistry<>();

	private volatile ImmutableSet<String> debugLoggerPrefixes = ImmutableSet.of();

	private volatile ImmutableSet<String> traceLoggerPrefixes = ImmutableSet.of();

	private volatile PrintWriter writer = new PrintWriter(System.err, true);

	private volatile CommandLine.Help.ColorScheme colorScheme =
			CommandLine.Help.defaultColorScheme(CommandLine.Help.Ansi.AUTO);

	/** Creates a context whose categories are the constants of the given enum. */
	public PicocliLoggerContext(Class<C> categoriesClass) {
		this.categoriesClass = Objects.requireNonNull(categoriesClass);
	}

	/**
	 * Selects the categories to log at debug and trace level and the writer to log to. A category without logger
	 * prefixes (like {@code ALL}) stands for all concrete categories; trace categories also log debug information.
	 */
	public void configure(Set<? extends ILoggingCategory> debugCategories,
			Set<? extends ILoggingCategory> traceCategories, PrintWriter writer,
			CommandLine.Help.ColorScheme colorScheme) {
		ImmutableSet<String> tracePrefixes = loggerPrefixesOf(traceCategories);
		this.traceLoggerPrefixes = tracePrefixes;
		this.debugLoggerPrefixes = ImmutableSet.<String>builder().addAll(loggerPrefixesOf(debugCategories))
				.addAll(tracePrefixes).build();
		this.writer = Objects.requireNonNull(writer);
		this.colorScheme = Objects.requireNonNull(colorScheme);
		for (PicocliLogger logger : loggerRegistry.getLoggers()) {
			logger.level = levelOf(logger.getName());
		}
	}

	private ImmutableSet<String> loggerPrefixesOf(Set<? extends ILoggingCategory> categories) {
		ImmutableSet.Builder<String> prefixes = ImmutableSet.builder();
		for (ILoggingCategory category : categories) {
			if (category.getLoggerPrefixes().isEmpty()) {
				for (C concreteCategory : ILoggingCategory.concreteCategories(categoriesClass)) {
					prefixes.addAll(concreteCategory.getLoggerPrefixes());
				}
			} else {
				prefixes.addAll(category.getLoggerPrefixes());
			}
		}
		return prefixes.build();
	}

	/** Returns the level at which the logger with the given name logs. */
	private Level levelOf(String loggerName) {
		if (hasAnyPrefix(loggerName, traceLoggerPrefixes)) {
			return Level.TRACE;
		}
		if (hasAnyPrefix(loggerName, debugLoggerPrefixes)) {
			return Level.DEBUG;
		}
		return UNSELECTED_LEVEL;
	}

	private static boolean hasAnyPrefix(String loggerName, Set<String> prefixes) {
		return prefixes.stream()
				.anyMatch(prefix -> loggerName.equals(prefix) || loggerName.startsWith(prefix + "."));
	}

	/** Writes a log event as one line, followed by the stack trace of the throwable, if any. */
	private synchronized void write(String loggerName, Level level, Message message, @Nullable Throwable throwable) {
		String line = String.format("%-5s %s - %s", level.name(), loggerName, message.getFormattedMessage());
		if (level.isMoreSpecificThan(Level.WARN)) {
			line = colorScheme.errorText(line).toString();
		}
		writer.println(line);
		if (throwable != null) {
			throwable.printStackTrace(writer);
		}
		writer.flush();
	}

	@Override
	public @Nullable Object getExternalContext() {
		return null;
	}

	@Override
	public ExtendedLogger getLogger(String name) {
		return getLogger(name, null);
	}

	@Override
	public synchronized ExtendedLogger getLogger(String name, @Nullable MessageFactory messageFactory) {
		MessageFactory effectiveMessageFactory = Objects.requireNonNullElse(messageFactory,
				ParameterizedMessageFactory.INSTANCE);
		PicocliLogger logger = loggerRegistry.getLogger(name, effectiveMessageFactory);
		if (logger == null) {
			logger = new PicocliLogger(this, name, effectiveMessageFactory, levelOf(name));
			loggerRegistry.putIfAbsent(name, effectiveMessageFactory, logger);
		}
		return logger;
	}

	@Override
	public LoggerRegistry<? extends Logger> getLoggerRegistry() {
		return loggerRegistry;
	}

	@Override
	public boolean hasLogger(String name) {
		return loggerRegistry.getLoggers().stream().anyMatch(logger -> logger.getName().equals(name));
	}

	@Override
	public boolean hasLogger(String name, MessageFactory messageFactory) {
		return loggerRegistry.hasLogger(name, messageFactory);
	}

	@Override
	public boolean hasLogger(String name, Class<? extends MessageFactory> messageFactoryClass) {
		return loggerRegistry.hasLogger(name, messageFactoryClass);
	}

	/**
	 * The Log4j {@link LoggerContextFactory} that provides one {@link PicocliLoggerContext}. Subclasses bind it to
	 * the categories of a program and are named in the {@code log4j2.loggerContextFactory} property.
	 *
	 * @param <C> the enum of the logging categories
	 */
	public static class Factory<C extends Enum<C> & ILoggingCategory> implements LoggerContextFactory {

		private final PicocliLoggerContext<C> context;

		/** Creates the factory for the categories that are the constants of the given enum. */
		public Factory(Class<C> categoriesClass) {
			this.context = new PicocliLoggerContext<>(categoriesClass);
		}

		@Override
		public LoggerContext getContext(String fqcn, @Nullable ClassLoader loader, @Nullable Object externalContext,
				boolean currentContext) {
			return context;
		}

		@Override
		public LoggerContext getContext(String fqcn, @Nullable ClassLoader loader, @Nullable Object externalContext,
				boolean currentContext, @Nullable URI configLocation, @Nullable String name) {
			return context;
		}

		@Override
		public void removeContext(LoggerContext context) {
			// The one context lives as long as the program.
		}

		@Override
		public boolean isClassLoaderDependent() {
			return false;
		}
	}

	/** A logger that logs at the level of its category and writes through its context. */
	private static final class PicocliLogger extends AbstractLogger {

		private static final long serialVersionUID = 1L;

		private final transient PicocliLoggerContext<?> context;

		private volatile Level level;

		private PicocliLogger(PicocliLoggerContext<?> context, String name, MessageFactory messageFactory,
				Level level) {
			super(name, messageFactory);
			this.context = context;
			this.level = level;
		}

		@Override
		public Level getLevel() {
			return level;
		}

		private boolean accepts(Level eventLevel) {
			return eventLevel != Level.OFF && level.intLevel() >= eventLevel.intLevel();
		}

		@Override
		public void logMessage(String fqcn, Level eventLevel, @Nullable Marker marker, Message message,
				@Nullable Throwable throwable) {
			context.write(getName(), eventLevel, message, throwable);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, Message message,
				@Nullable Throwable throwable) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, CharSequence message,
				@Nullable Throwable throwable) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, Object message,
				@Nullable Throwable throwable) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, String message,
				@Nullable Throwable throwable) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, String message) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, String message, Object... params) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, String message, Object p0) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, String message, Object p0, Object p1) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, String message, Object p0, Object p1,
				Object p2) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, String message, Object p0, Object p1,
				Object p2, Object p3) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, String message, Object p0, Object p1,
				Object p2, Object p3, Object p4) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, String message, Object p0, Object p1,
				Object p2, Object p3, Object p4, Object p5) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, String message, Object p0, Object p1,
				Object p2, Object p3, Object p4, Object p5, Object p6) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, String message, Object p0, Object p1,
				Object p2, Object p3, Object p4, Object p5, Object p6, Object p7) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, String message, Object p0, Object p1,
				Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8) {
			return accepts(eventLevel);
		}

		@Override
		public boolean isEnabled(Level eventLevel, @Nullable Marker marker, String message, Object p0, Object p1,
				Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8, Object p9) {
			return accepts(eventLevel);
		}
	}
}

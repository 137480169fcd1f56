package com.melnevo.ide.commons.client.services.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Ascii;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.melnevo.ide.commons.client.exceptions.CredentialHelperFailureException;
import com.melnevo.ide.commons.notification.impl.ECredentialHelperFailure;
import com.melnevo.ide.commons.servers.CredentialHelperCommandLine;
import com.melnevo.ide.commons.servers.MelnevoServerCredentials;
import com.melnevo.ide.commons.util.EOperatingSystem;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Runs credential helper processes and returns their bearer tokens.
 */
public final class CredentialHelperRunner {

	private static final Logger LOGGER = LogManager.getLogger(CredentialHelperRunner.class);

	/** The duration to wait for the helper process before considering it unresponsive. */
	@VisibleForTesting
	static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);

	/** The number of bytes a credential helper may return on stdout at most. */
	@VisibleForTesting
	static final int ALLOWED_OUTPUT_BYTES = 8 * 1024;

	/** The characters allowed inside of a bearer token transferred in an HTTP header. */
	private static final Pattern BEARER_TOKEN = Pattern.compile("[A-Za-z0-9\\-._~+/]+=*");

	private final Duration timeout;

	public CredentialHelperRunner() {
		this(DEFAULT_TIMEOUT);
	}

	@VisibleForTesting
	CredentialHelperRunner(Duration timeout) {
		this.timeout = Objects.requireNonNull(timeout);
	}

	/**
	 * Runs the credential helper that is configured in the given credentials and returns the bearer token it
	 * determines.
	 *
	 * @throws CredentialHelperFailureException
	 * 		if the helper fails to start, does not respond in time, misbehaves or determines a token which is not a
	 * 		valid HTTP header value.
	 */
	public String run(MelnevoServerCredentials credentials) throws CredentialHelperFailureException {
		LOGGER.traceEntry(null, credentials);
		Optional<String> commandLine = credentials.getCredentialHelper();
		Preconditions.checkArgument(commandLine.isPresent(), "The credentials have no credential helper");
		String result;
		try {
			result = run(createCommand(commandLine.get(), credentials), credentials.getServerUrl());
		} catch (CredentialHelperFailureException e) {
			throw LOGGER.throwing(e);
		}
		LOGGER.traceExit();
		return result;
	}

	@VisibleForTesting
	static ImmutableList<String> createCommand(String commandLine, MelnevoServerCredentials credentials) {
		// Only the placeholders "user" and "url" are available to the command line. Map.of rejects
		// null, so the username must be set.
		return CredentialHelperCommandLine.parse(commandLine,
				Map.of("user", credentials.getUsername(), "url", credentials.getServerUrl().toString()));
	}

	/**
	 * Starts the helper process of the given command and returns the bearer token it determines. Helper processes
	 * get the standard input closed, i.e. it is assumed that they neither ask the user for anything nor expect other
	 * input.
	 */
	@VisibleForTesting
	String run(List<String> command, URI serverUrl) throws CredentialHelperFailureException {
		// An empty command is a caller error and raises IllegalArgumentException, not a
		// CredentialHelperFailureException.
		Preconditions.checkArgument(!command.isEmpty(), "The command line of the credential helper is empty");
		String program = command.get(0);
		LOGGER.debug("Running the credential helper {} for {}", program, serverUrl);

		ECredentialHelperFailure failure;
		try (HelperProcess process = new HelperProcess(command, timeout,
				(cause, throwable) -> new CredentialHelperFailureException(serverUrl, program, cause, throwable))) {
			byte[] output = process.readOutput(ALLOWED_OUTPUT_BYTES);
			// For example, 8193 bytes means the output is too long. The exit code is then not
			// awaited, and closing the process kills the helper.
			if (output.length > ALLOWED_OUTPUT_BYTES) {
				failure = ECredentialHelperFailure.OUTPUT_MALFORMED;
			} else {
				// The exit is awaited only after stdout has ended. Reading and waiting share one
				// deadline, so together they never take longer than the timeout.
				int exitCode = process.awaitExit();
				if (exitCode != 0) {
					throw new CredentialHelperFailureException(serverUrl, program, exitCode);
				}
				// Surrounding whitespace is removed, so output like "abc\n" yields the token
				// "abc".
				String token = new String(output, StandardCharsets.UTF_8).strip();
				if (isBearerToken(token)) {
					return token;
				}
				failure = ECredentialHelperFailure.OUTPUT_MALFORMED;
			}
		}
		// Reached only for malformed output, after the helper process has been destroyed.
		throw new CredentialHelperFailureException(serverUrl, program, failure);
	}

	/**
	 * Searches the given {@code PATH} environment variable for a directory containing the program of the given
	 * program path. For Windows as operating system the variable is expected to be formatted for Windows which means
	 * that its directories are separated by semicolons.
	 */
	@VisibleForTesting
	static Optional<String> findProgram(@Nullable EOperatingSystem operatingSystem, String pathVariable,
			String program) {
		// An unknown (null) operating system is handled like a non-Windows one, and the program
		// name is passed on unchanged.
		if (operatingSystem != EOperatingSystem.WINDOWS) {
			return Optional.of(program);
		}
		return findProgramOnWindows(pathVariable, program);
	}

	/**
	 * Searches the absolute directories of the given Windows {@code PATH} variable for the program, unless the
	 * program is already given as a path. Also tries the program name with the {@code .exe} extension.
	 */
	private static Optional<String> findProgramOnWindows(String pathVariable, String program) {
		// A name containing a slash or a backslash is already a path and is used as given, without
		// searching PATH.
		if (CharMatcher.anyOf("\\/").matchesAnyOf(program)) {
			return Optional.of(program);
		}

		for (String directory : Splitter.on(';').omitEmptyStrings().split(pathVariable)) {
			try {
				Path directoryPath = Path.of(directory);
				// Relative PATH entries are skipped, so the working directory is never searched
				// implicitly.
				if (!directoryPath.isAbsolute()) {
					continue;
				}
				Optional<Path> foundProgram = findProgramInDirectory(directoryPath, program);
				if (foundProgram.isEmpty()) {
					continue;
				}
				return foundProgram.map(Path::toString);
			} catch (InvalidPathException e) {
				LOGGER.debug("Skipping the malformed directory {} of PATH", directory, e);
			}
		}
		return Optional.empty();
	}

	private static Optional<Path> findProgramInDirectory(Path directory, String program) {
		// The .exe variant is tried first. For example, "helper" checks "helper.exe" and then
		// "helper", while "Helper.EXE" is checked only as given.
		List<String> candidateFileNames = List.of(program + ".exe", program);
		if (Ascii.toLowerCase(program).endsWith(".exe")) {
			candidateFileNames = List.of(program);
		}
		for (String candidateFileName : candidateFileNames) {
			Path candidate = directory.resolve(candidateFileName);
			if (Files.isRegularFile(candidate)) {
				return Optional.of(candidate);
			}
		}
		return Optional.empty();
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			LOGGER.catching(e);
		}
	}

	/** Determines whether the given string can be transferred as {@code Authorization} header value of type Bearer. */
	@VisibleForTesting
	static boolean isBearerToken(String string) {
		// The whole string must match, so an empty string is rejected. Only trailing '='
		// characters may follow the token characters.
		return BEARER_TOKEN.matcher(string).matches();
	}

	/** Starts and manages a helper process like a credential helper process. */
	private final static class HelperProcess implements AutoCloseable {

		private final Process process;
		private final InputStream helperStdout;
		private final ExecutorService readExecutor;
		private final long deadline;

		private final BiFunction<ECredentialHelperFailure, @Nullable Throwable, CredentialHelperFailureException> exceptionFactory;

		/**
		 * @param exceptionFactory
		 * 		the factory of exceptions representing failures during the usage of this process
		 */
		public HelperProcess(List<String> command, Duration timeout,
				BiFunction<ECredentialHelperFailure, @Nullable Throwable,
						CredentialHelperFailureException> exceptionFactory)
				throws CredentialHelperFailureException {
			this.exceptionFactory = Objects.requireNonNull(exceptionFactory);
			// The deadline is fixed before the program lookup and the start, so both count against
			// the timeout. Comparing nanoTime differences stays correct even if the values
			// overflow.
			this.deadline = System.nanoTime() + timeout.toNanos();
			// A program that cannot be found on PATH is reported as not executed, without
			// attempting a start.
			String program = findProgram(EOperatingSystem.getCurrentOperatingSystem().orElse(null),
					Strings.nullToEmpty(System.getenv("PATH")), command.get(0))
					.orElseThrow(() -> exceptionFactory.apply(ECredentialHelperFailure.COMMAND_NOT_EXECUTED,
							null));

			List<String> resolvedCommand = new ArrayList<>(command);
			resolvedCommand.set(0, program);
			try {
				// Stderr is inherited, so the helper's diagnostics cannot fill an unread pipe and
				// block it.
				this.process = new ProcessBuilder(resolvedCommand).redirectError(ProcessBuilder.Redirect.INHERIT)
						.start();
			} catch (IOException e) {
				throw exceptionFactory.apply(ECredentialHelperFailure.COMMAND_NOT_EXECUTED, e);
			}
			// Stdout is read on a separate daemon thread so that reading can be bounded by the deadline.
			this.helperStdout = process.getInputStream();
			// A daemon thread is used so that a reader stuck on a hung helper does not keep the
			// JVM alive.
			this.readExecutor = Executors.newSingleThreadExecutor(CredentialHelperRunner::createDaemonThread);
			// Closing stdin right away means a helper that reads input sees end of stream instead
			// of waiting forever.
			closeQuietly(process.getOutputStream());
		}

		/**
		 * Reads the output of the process emitted to stdout.
		 *
		 * @param allowedBytes
		 * 		the amount of bytes the process may emit. In order to be able to check whether the process emitted
		 * 		too much, one more byte is read.
		 */
		public byte[] readOutput(int allowedBytes) throws CredentialHelperFailureException {
			// One byte more than allowed is requested so that oversized output can be detected.
			// readNBytes blocks until that many bytes arrive or stdout reaches end of stream, so
			// the helper has to close stdout or exit before the deadline.
			Future<byte[]> output = this.readExecutor.submit(() -> this.helperStdout.readNBytes(allowedBytes + 1));
			try {
				return output.get(remainingNanos(this.deadline), TimeUnit.NANOSECONDS);
			} catch (TimeoutException e) {
				throw this.exceptionFactory.apply(ECredentialHelperFailure.COMMAND_TIMED_OUT, e);
			} catch (InterruptedException e) {
				throw interrupted(e);
			} catch (ExecutionException e) {
				throw this.exceptionFactory.apply(ECredentialHelperFailure.OUTPUT_UNREADABLE, e.getCause());
			}
		}

		/**
		 * Waits until the process has exited and returns the exit code of the process.
		 *
		 * @throws CredentialHelperFailureException
		 * 		if the command does not exit in time.
		 */
		public int awaitExit() throws CredentialHelperFailureException {
			try {
				if (!this.process.waitFor(remainingNanos(this.deadline), TimeUnit.NANOSECONDS)) {
					throw this.exceptionFactory.apply(ECredentialHelperFailure.COMMAND_TIMED_OUT, null);
				}
			} catch (InterruptedException e) {
				throw interrupted(e);
			}
			return this.process.exitValue();
		}

		@Override
		public void close() {
			// This runs on every path, including success. Killing the process first ends the
			// reader's blocking read, then the reader thread is interrupted, and then stdout is
			// released.
			process.destroyForcibly();
			readExecutor.shutdownNow();
			closeQuietly(this.helperStdout);
		}

		private CredentialHelperFailureException interrupted(InterruptedException e) {
			Thread.currentThread().interrupt(); // restore thread interrupt status
			return this.exceptionFactory.apply(ECredentialHelperFailure.COMMAND_INTERRUPTED, e);
		}
	}

	private static Thread createDaemonThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "Credential helper output reader");
		thread.setDaemon(true);
		return thread;
	}

	private static long remainingNanos(long deadline) {
		// The result is clamped to zero, so a deadline that has already passed makes get and
		// waitFor check once and return without waiting.
		return Math.max(0, deadline - System.nanoTime());
	}
}

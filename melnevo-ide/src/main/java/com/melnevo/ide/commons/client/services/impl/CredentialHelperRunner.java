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
 * Runs the {@linkplain MelnevoServerCredentials#getCredentialHelper() credential helper} of a server to obtain a
 * Bearer token for the server, within a time limit and an output size limit. On Windows, the helper program is
 * resolved against the {@code PATH} before it is started.
 */
public final class CredentialHelperRunner {

	private static final Logger LOGGER = LogManager.getLogger(CredentialHelperRunner.class);

	/** The default time limit on the credential helper. */
	@VisibleForTesting
	static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);

	/**
	 * The size limit on the output of the credential helper, so that a malfunctioning helper can't deliver endless
	 * bytes on its stdout. Longer output is rejected as malformed.
	 */
	@VisibleForTesting
	static final int ALLOWED_OUTPUT_BYTES = 8192;

	/** The syntax that a Bearer token must match. */
	private static final Pattern BEARER_TOKEN = Pattern.compile("[A-Za-z0-9\\-._~+/]+=*");

	/** The time limit of this runner on its credential helper after which it will be terminated. */
	private final Duration timeout;

	/** Creates a helper runner with the {@linkplain #DEFAULT_TIMEOUT default time limit}. */
	public CredentialHelperRunner() {
		this(DEFAULT_TIMEOUT);
	}

	/** Creates a helper runner with the given time limit. */
	@VisibleForTesting
	CredentialHelperRunner(Duration timeout) {
		this.timeout = Objects.requireNonNull(timeout);
	}

	/**
	 * Runs the {@linkplain MelnevoServerCredentials#getCredentialHelper() credential helper} of the given credentials
	 * for the {@linkplain MelnevoServerCredentials#getServerUrl() server} and returns a {@linkplain #isBearerToken(
	 * String) Bearer token}.
	 *
	 * @throws CredentialHelperFailureException if the helper can't be started, times out, is interrupted, exits with a
	 * non-zero status, or doesn't output a Bearer token.
	 */
	public String run(MelnevoServerCredentials credentials) throws CredentialHelperFailureException {
		LOGGER.traceEntry(null, credentials);

		Optional<String> commandLine = credentials.getCredentialHelper();
		// Calling this without a credential helper throws an IllegalArgumentException before
		// anything is started.
		Preconditions.checkArgument(commandLine.isPresent(), "The credentials have no credential helper");
		String bearerToken;

		try {
			bearerToken = run(createCommand(commandLine.get(), credentials), credentials.getServerUrl());
		} catch (CredentialHelperFailureException e) {
			// The same exception is rethrown after it is logged.
			throw LOGGER.throwing(e);
		}

		LOGGER.traceExit();
		return bearerToken;
	}

	/** Parses the command line, filling in the username and server URL placeholders. */
	@VisibleForTesting
	static ImmutableList<String> createCommand(String commandLine, MelnevoServerCredentials credentials) {
		// The placeholders are named "user" and "url".
		return CredentialHelperCommandLine.parse(commandLine,
				Map.of("user", credentials.getUsername(),
						"url", credentials.getServerUrl().toString()));
	}

	/**
	 * Runs the given {@code command} and returns a {@linkplain #isBearerToken(String) Bearer token}.
	 *
	 * @param command the command for running the credential helper.
	 * @param serverUrl the server to retrieve the Bearer token for.
	 */
	@VisibleForTesting
	String run(List<String> command, URI serverUrl) throws CredentialHelperFailureException {
		// The first element is the program name, so an empty command is refused before any process
		// starts.
		Preconditions.checkArgument(!command.isEmpty(), "The command line of the credential helper is empty");
		String commandName = command.get(0);
		LOGGER.debug("Running the credential helper {} for {}", commandName, serverUrl);

		try (HelperProcess helper = new HelperProcess(command, timeout,
				(failure, cause) -> new CredentialHelperFailureException(serverUrl, commandName, failure, cause))) {
			// One byte more than allowed is read, so exactly 8192 bytes pass and an 8193rd reveals
			// output that is too long, without waiting for the rest.
			byte[] output = helper.readOutput(ALLOWED_OUTPUT_BYTES);

			if (output.length > ALLOWED_OUTPUT_BYTES) {
				throw new CredentialHelperFailureException(serverUrl, commandName, ECredentialHelperFailure.OUTPUT_MALFORMED);
			}

			// Stdout is read before waiting for the exit, so a helper that fills the pipe cannot
			// block while the runner waits for it to end.
			int exitCode = helper.awaitExit();

			if (exitCode != 0) {
				throw new CredentialHelperFailureException(serverUrl, commandName, exitCode);
			}

			// Stripping removes the trailing newline that helpers usually print, which the token
			// pattern would otherwise reject.
			String token = new String(output, StandardCharsets.UTF_8).strip();

			if (!isBearerToken(token)) {
				throw new CredentialHelperFailureException(serverUrl, commandName, ECredentialHelperFailure.OUTPUT_MALFORMED);
			}

			return token;
		}
	}

	/**
	 * Resolves the given {@code program} for starting it. Only on Windows is it looked up in the directories of the
	 * {@code pathVariable}; on other operating systems it is returned as is.
	 *
	 * @param pathVariable the value of the {@code PATH} environment variable.
	 * @return the resolved program, or an empty {@link Optional} if it can't be found on Windows.
	 */
	@VisibleForTesting
	static Optional<String> findProgram(@Nullable EOperatingSystem operatingSystem, String pathVariable, String program) {
		// An unknown operating system (null) is treated like any non-Windows one.
		if (operatingSystem != EOperatingSystem.WINDOWS) {
			return Optional.of(program);
		}

		return findProgramOnWindows(pathVariable, program);
	}

	/**
	 * Resolves the given {@code program} using the directories listed in the given {@code pathVariable}.
	 *
	 * @param pathVariable the value of the {@code PATH} environment variable.
	 * @return the {@code program} itself if it contains a path separator, or the program in the {@linkplain
	 * #findProgramInDirectory(Path, String) first absolute directory} of the {@code pathVariable} that contains it, or
	 * an empty {@link Optional}.
	 */
	private static Optional<String> findProgramOnWindows(String pathVariable, String program) {
		CharMatcher pathSeparator = CharMatcher.anyOf("\\/");
		// A name containing a slash or backslash is used as given, whether relative or absolute.
		if (pathSeparator.matchesAnyOf(program)) {
			return Optional.of(program);
		}

		// Empty entries are skipped, so "C:\a;;C:\b" yields two directories.
		for (String directory : Splitter.on(';').omitEmptyStrings().split(pathVariable)) {
			try {
				Path directoryPath = Path.of(directory);

				if (!directoryPath.isAbsolute()) {
					// Resolving against the working directory is not wanted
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

	/**
	 * Looks for the given {@code program} as a regular file in the given {@code directory}, first with the extension
	 * ".exe" appended and then without, unless the program already ends with ".exe".
	 */
	private static Optional<Path> findProgramInDirectory(Path directory, String program) {
		// Try the extension first, then no extension
		List<String> candidateFileNames = List.of(program + ".exe", program);

		// The check ignores case, so "tool.EXE" is only tried as is.
		if (Ascii.toLowerCase(program).endsWith(".exe")) {
			candidateFileNames = List.of(program);
		}

		for (String candidateFileName : candidateFileNames) {
			Path candidate = directory.resolve(candidateFileName);

			// Only regular files count, so a directory with the program's name is passed over.
			if (Files.isRegularFile(candidate)) {
				return Optional.of(candidate);
			}
		}

		return Optional.empty();
	}

	/** Closes the stream and logs, but otherwise ignores, any {@link IOException}. */
	private static void closeQuietly(Closeable stream) {
		try {
			stream.close();
		} catch (IOException e) {
			LOGGER.catching(e);
		}
	}

	/** Whether the {@code token} has the syntax of a Bearer token. */
	@VisibleForTesting
	static boolean isBearerToken(String token) {
		return BEARER_TOKEN.matcher(token).matches();
	}

	private static Thread createDaemonThread(Runnable runnable) {
		// A daemon thread, so a read stuck on a hung helper doesn't keep the JVM alive.
		Thread thread = new Thread(runnable, "Credential helper output reader");
		thread.setDaemon(true);
		return thread;
	}

	/** The time left until the {@code deadline} in {@linkplain System#nanoTime() nanoseconds}, at least zero. */
	private static long remainingNanos(long deadline) {
		// Clamped at zero, so once the deadline has passed, get and waitFor only check the state
		// without blocking.
		return Math.max(0, deadline - System.nanoTime());
	}

	/**
	 * The running process of a credential helper with its {@linkplain #deadline time limit} and exception factory.
	 *
	 * It is {@link AutoCloseable} so that the process is destroyed and its stdout closed once the run is over.
	 */
	private static final class HelperProcess implements AutoCloseable {

		private final Process process;
		private final InputStream helperStdout;

		/** Runs the {@link #readOutput(int) reads on the stdout} of the process on a daemon thread. */
		private final ExecutorService readExecutor;

		/** The deadline in {@linkplain System#nanoTime() nanoseconds} on the running credential helper. */
		private final long deadline;

		/** Creates the exception for each {@link ECredentialHelperFailure} that the helper can fail with. */
		private final BiFunction<ECredentialHelperFailure, @Nullable Throwable, CredentialHelperFailureException> exceptionFactory;

		/**
		 * Starts the helper process.
		 *
		 * @param command the command for running the credential helper.
		 * @param timeout the time limit on the credential helper.
		 * @param exceptionFactory the function that maps each {@link ECredentialHelperFailure} to the exception for
		 * the specific request.
		 */
		public HelperProcess(List<String> command, Duration timeout,
							 BiFunction<ECredentialHelperFailure, @Nullable Throwable, CredentialHelperFailureException> exceptionFactory)
				throws CredentialHelperFailureException {
			this.exceptionFactory = Objects.requireNonNull(exceptionFactory);
			// One deadline covers both reading and exiting. With 60 s and 50 s spent reading, 10 s
			// are left for the exit.
			this.deadline = System.nanoTime() + timeout.toNanos();

			String program = findProgram(EOperatingSystem.getCurrentOperatingSystem().orElse(null),
					Strings.nullToEmpty(System.getenv("PATH")), command.get(0))
					.orElseThrow(() -> exceptionFactory.apply(ECredentialHelperFailure.COMMAND_NOT_EXECUTED, null));

			List<String> resolvedCommand = new ArrayList<>(command);
			resolvedCommand.set(0, program);

			try {
				// Stderr goes to this process's stderr, so it is neither captured nor counted
				// against the output limit.
				process = new ProcessBuilder(resolvedCommand)
						.redirectError(ProcessBuilder.Redirect.INHERIT)
						.start();
			} catch (IOException e) {
				throw exceptionFactory.apply(ECredentialHelperFailure.COMMAND_NOT_EXECUTED, e);
			}

			helperStdout = process.getInputStream();
			readExecutor = Executors.newSingleThreadExecutor(CredentialHelperRunner::createDaemonThread);

			// The helper gets no input
			closeQuietly(process.getOutputStream());
		}

		/**
		 * Reads at most {@code allowedBytes + 1} bytes from the stdout of the process, and fails when reading has
		 * taken too long.
		 *
		 * @return the bytes that the process has written to stdout.
		 */
		public byte[] readOutput(int allowedBytes) throws CredentialHelperFailureException {
			// readNBytes has no timeout of its own. Running it on another thread lets the caller
			// give up at the deadline.
			Future<byte[]> output = readExecutor.submit(() -> helperStdout.readNBytes(allowedBytes + 1));

			try {
				return output.get(remainingNanos(deadline), TimeUnit.NANOSECONDS);
			} catch (TimeoutException e) {
				throw exceptionFactory.apply(ECredentialHelperFailure.COMMAND_TIMED_OUT, e);
			} catch (InterruptedException e) {
				throw interrupted(e);
			} catch (ExecutionException e) {
				// A failed read, such as an IOException, is reported with the cause of the
				// ExecutionException.
				throw exceptionFactory.apply(ECredentialHelperFailure.OUTPUT_UNREADABLE, e.getCause());
			}
		}

		/** Waits at most until the {@linkplain #deadline time limit} has elapsed and then returns the exit code. */
		public int awaitExit() throws CredentialHelperFailureException {
			final boolean exitedInTime;

			try {
				exitedInTime = process.waitFor(remainingNanos(deadline), TimeUnit.NANOSECONDS);
			} catch (InterruptedException e) {
				throw interrupted(e);
			}

			if (!exitedInTime) {
				throw exceptionFactory.apply(ECredentialHelperFailure.COMMAND_TIMED_OUT, null);
			}

			// Only reached after waitFor returned true, so exitValue can't throw for a process
			// that is still running.
			return process.exitValue();
		}

		@Override
		public void close() {
			// This also runs after a normal exit. The process is destroyed before the reader is
			// interrupted and stdout is closed.
			process.destroyForcibly();
			readExecutor.shutdownNow();

			// The stdout may still be held open by a child process, so close it to end a pending read
			closeQuietly(helperStdout);
		}

		private CredentialHelperFailureException interrupted(InterruptedException e) {
			// The interrupt flag is restored so that callers further up still see the interrupt.
			Thread.currentThread().interrupt();
			return exceptionFactory.apply(ECredentialHelperFailure.COMMAND_INTERRUPTED, e);
		}
	}
}

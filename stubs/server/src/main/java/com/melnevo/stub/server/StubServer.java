// A stand-in for the Melnevo analysis server, written for tests and demos. Not the real server.
package com.melnevo.stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small working stand-in for the Melnevo analysis server, for tests and demos: an HTTP server on
 * 127.0.0.1 that answers the client's API calls from an in-memory {@link StubState} loaded from a
 * JSON data file (see {@link StubData}).
 *
 * <p>
 * Command line: {@code java -jar melnevo-server-stub.jar --port 8180 --data example-data.json}
 * ({@code --port 0} picks a free port; {@code --quiet} stops the request log on stdout).
 * </p>
 *
 * <p>
 * In-process use from tests:
 * </p>
 *
 * <pre>
 * try (StubServer server = StubServer.start(0, Path.of("stubs/server/example-data.json"))) {
 * 	URI url = server.getUrl(); // http://127.0.0.1:&lt;port&gt;/
 * 	...
 * 	server.getRequestLog(); // "GET /api/v6.7/version user=alice", ...
 * }
 * </pre>
 */
public final class StubServer implements AutoCloseable {

	private final HttpServer server;
	private final ExecutorService executor;
	private final StubState state;
	private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
	private volatile PrintStream echo;

	private StubServer(int port, StubData data) throws IOException {
		this.state = new StubState(data.validate());
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.executor = Executors.newVirtualThreadPerTaskExecutor();
		server.setExecutor(executor);
		server.createContext("/", new ApiHandler(state, this::log));
		server.start();
	}

	/**
	 * Starts a server on 127.0.0.1 with the data from the JSON file.
	 *
	 * @param port the port, or 0 for a free one (see {@link #getPort()})
	 */
	public static StubServer start(int port, Path dataFile) throws IOException {
		return new StubServer(port, StubData.load(dataFile));
	}

	/**
	 * Starts a server on 127.0.0.1 with the given data (e.g. from {@link StubData#parse(String)}).
	 *
	 * @param port the port, or 0 for a free one (see {@link #getPort()})
	 */
	public static StubServer start(int port, StubData data) throws IOException {
		return new StubServer(port, Objects.requireNonNull(data));
	}

	/** The port the server listens on. */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The server's base URL, {@code http://127.0.0.1:<port>/}. */
	public URI getUrl() {
		return URI.create("http://127.0.0.1:" + getPort() + "/");
	}

	/** The server's state (data, flags, pre-commit branches), e.g. to inspect it in tests. */
	public StubState getState() {
		return state;
	}

	/**
	 * A copy of the requests received so far, one line each:
	 * {@code <METHOD> <path>[?<query>] user=<authenticated user or null>}.
	 */
	public List<String> getRequestLog() {
		synchronized (requestLog) {
			return List.copyOf(requestLog);
		}
	}

	/** Forgets the logged requests. */
	public void clearRequestLog() {
		requestLog.clear();
	}

	/** Also prints every request line to the stream ({@code null} = stop printing). */
	public void echoRequestsTo(PrintStream stream) {
		this.echo = stream;
	}

	private void log(String line) {
		requestLog.add(line);
		PrintStream stream = echo;
		if (stream != null) {
			stream.println(line);
		}
	}

	/** Stops the server at once. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Same as {@link #stop()}. */
	@Override
	public void close() {
		stop();
	}

	/** Command-line entry point: {@code --port N --data FILE [--quiet]}. */
	public static void main(String[] args) throws IOException {
		int port = 8180;
		Path dataFile = null;
		boolean quiet = false;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--port" -> port = Integer.parseInt(argument(args, ++i, "--port"));
				case "--data" -> dataFile = Path.of(argument(args, ++i, "--data"));
				case "--quiet" -> quiet = true;
				case "-h", "--help" -> {
					usage(System.out);
					return;
				}
				default -> {
					System.err.println("Unknown argument: " + args[i]);
					usage(System.err);
					System.exit(2);
				}
			}
		}
		if (dataFile == null) {
			System.err.println("Missing --data FILE");
			usage(System.err);
			System.exit(2);
		}
		StubServer server;
		try {
			server = start(port, dataFile);
		} catch (IllegalArgumentException | IOException e) {
			System.err.println("Cannot start: " + e.getMessage());
			System.exit(1);
			return;
		}
		if (!quiet) {
			server.echoRequestsTo(System.out);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Melnevo stand-in server listening on " + server.getUrl() + " (data: " + dataFile + ")");
	}

	private static String argument(String[] args, int index, String option) {
		if (index >= args.length) {
			System.err.println("Missing value for " + option);
			System.exit(2);
		}
		return args[index];
	}

	private static void usage(PrintStream out) {
		out.println("Usage: java -jar melnevo-server-stub.jar [--port N] --data FILE [--quiet]");
		out.println("  --port N     port on 127.0.0.1 (default 8180, 0 = a free port)");
		out.println("  --data FILE  JSON data file (users, projects, branches, files, findings, tests)");
		out.println("  --quiet      do not print the requests");
	}
}

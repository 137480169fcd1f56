package com.melnevo.ide.cli.findings.commands;

import static com.melnevo.ide.cli.CliTestSupport.run;
import static com.melnevo.ide.cli.CliTestSupport.serverOption;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.ide.cli.CliTestSupport;
import com.melnevo.ide.cli.CliTestSupport.Result;
import com.melnevo.stub.server.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code melnevo-dev fetch-findings} against the server stand-in. */
class FetchFindingsSubcommandTest {

	@TempDir
	private Path dir;

	private StubServer server;
	private String src;

	@BeforeEach
	void setUp() throws Exception {
		server = CliTestSupport.startServer(CliTestSupport.DATA);
		src = CliTestSupport.createWorkingCopy(dir, server).resolve("src").toString();
	}

	@AfterEach
	void tearDown() {
		server.stop();
	}

	@Test
	void printsTheFindingsOfTheMappedFolderInGccFormat() {
		Result result = run("fetch-findings", serverOption(server), src);

		assertEquals(0, result.exitCode(), result.err());
		assertEquals(List.of(src + "/Main.java:3:1: warning: Open task: TODO",
				src + "/Main.java:7:1: error: Open task: FIXME",
				src + "/Util.java:1:1: warning: Unused import"), result.outLines());
		assertEquals("", result.err());
	}

	@Test
	void filtersBySeverityAndCategoryAndRendersLinksAndJson() {
		assertEquals(List.of(src + "/Main.java:7:1: error: Open task: FIXME"),
				run("fetch-findings", serverOption(server), "--severity", "RED", src).outLines());
		assertEquals(List.of(src + "/Util.java:1:1: warning: Unused import"),
				run("fetch-findings", serverOption(server), "--category", "code anomalies,Other", src).outLines());

		String linked = run("fetch-findings", serverOption(server), "--show-links-to-findings", src + "/Util.java").out();
		assertTrue(linked.contains(" | (" + server.getUrl() + "findings.html#details/demo?id=F-3&t=main%3AHEAD)"),
				linked);

		List<String> json = run("fetch-findings", serverOption(server), "--output-format", "INTERNAL_VSCODE",
				src + "/Util.java").outLines();
		assertEquals(1, json.size());
		assertTrue(json.get(0).contains("\"id\":\"F-3\",\"assessment\":\"YELLOW\",\"message\":\"Unused import\""),
				json.get(0));
	}

	@Test
	void maxFindingsTruncatesWithAWarning() {
		Result result = run("fetch-findings", serverOption(server), "--max-findings", "2", src);

		assertEquals(0, result.exitCode());
		assertEquals(2, result.outLines().size());
		assertEquals("Request returned truncated result (2 of 3 findings).\n"
				+ "Increase --max-findings to fetch more findings, or omit it to fetch all findings.\n", result.err());
	}

	@Test
	void sendsNoCredentialsToTheHostThatARedirectPointsTo() throws Exception {
		List<String> authorizations = new CopyOnWriteArrayList<>();
		HttpServer movedTo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		movedTo.createContext("/", exchange -> {
			authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		HttpServer redirecting = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		redirecting.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Location",
					"http://localhost:" + movedTo.getAddress().getPort() + exchange.getRequestURI());
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		movedTo.start();
		redirecting.start();
		String url = "127.0.0.1:" + redirecting.getAddress().getPort() + "/";
		try {
			run("fetch-findings", "--server=http://alice:s3cret@" + url, "--override-server-url=http://" + url, src);
		} finally {
			redirecting.stop(0);
			movedTo.stop(0);
		}

		assertFalse(authorizations.isEmpty());
		assertEquals(Set.of("null"), Set.copyOf(authorizations));
	}

	@Test
	void overridesReplaceBranchProjectAndServer() throws Exception {
		Result release = run("fetch-findings", serverOption(server), "-b", "release", src);
		assertEquals(0, release.exitCode(), release.err());
		assertEquals("", release.out());

		assertEquals(3, run("fetch-findings", serverOption(server), "--override-project-id", "demo-alias", src)
				.outLines().size());

		StubServer other = CliTestSupport.startServer("""
				{"users": {"alice": "s3cret"}, "projects": [{"id": "other", "branches": {"main": {"findings": [
				  {"id": "O-1", "path": "src/Clean.java", "startLine": 1, "message": "Elsewhere"}]}}}]}""");
		try {
			Result result = run("fetch-findings", serverOption(other), "--override-server-url=" + other.getUrl(),
					"--override-project-id=other", src + "/Clean.java");
			assertEquals(List.of(src + "/Clean.java:1:1: warning: Elsewhere"), result.outLines());
		} finally {
			other.stop();
		}
	}

	@Test
	void reportsTheCodesOwnErrorMessages(@TempDir Path outside) {
		String url = "<" + server.getUrl() + ">";
		assertFailure(run("fetch-findings", serverOption(server), "-b", "nope", src),
				"The branch 'nope' of the project 'demo' is not known to the Melnevo server " + url + ".");
		assertFailure(run("fetch-findings", serverOption(server), "--override-project-id", "nope", src),
				"Project 'nope' not found on Melnevo server " + url + ".");
		assertFailure(run("fetch-findings", "--server=http://alice:wrong@127.0.0.1:" + server.getPort() + "/", src),
				"Failed to connect with Melnevo server: " + server.getUrl()
						+ ": Authentication failed; check username and access key.");
		assertFailure(run("fetch-findings", src),
				"No credentials known for Melnevo Server " + url + ". You can configure server credentials");

		// A path without a .melnevo.toml is only a warning.
		Result unmapped = run("fetch-findings", serverOption(server), outside.toString());
		assertEquals(0, unmapped.exitCode());
		assertEquals("No .melnevo.toml configuration file found in the path hierarchy of '" + outside + "'.\n",
				unmapped.err());
	}

	private static void assertFailure(Result result, String expectedErrorStart) {
		assertEquals(1, result.exitCode());
		assertEquals("", result.out());
		assertTrue(result.err().startsWith(expectedErrorStart), result.err());
	}
}

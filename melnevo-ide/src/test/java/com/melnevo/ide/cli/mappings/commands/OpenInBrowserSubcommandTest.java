package com.melnevo.ide.cli.mappings.commands;

import static com.melnevo.ide.cli.CliTestSupport.run;
import static com.melnevo.ide.cli.CliTestSupport.serverOption;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.ide.cli.CliTestSupport;
import com.melnevo.ide.cli.CliTestSupport.Result;
import com.melnevo.stub.server.StubServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code melnevo-dev open-in-browser}, which builds the web URLs without asking the server. */
class OpenInBrowserSubcommandTest {

	@TempDir
	private Path dir;

	private StubServer server;
	private Path src;

	@BeforeEach
	void setUp() throws Exception {
		server = CliTestSupport.startServer(CliTestSupport.DATA);
		src = CliTestSupport.createWorkingCopy(dir, server).resolve("src");
	}

	@AfterEach
	void tearDown() {
		server.stop();
	}

	@Test
	void printsTheUrlsOfFilesAndFolders() {
		Result result = run("open-in-browser", serverOption(server), "--only-print-url", "--line", "7",
				src.resolve("Main.java").toString(), src.toString(), dir.toString());

		assertEquals(0, result.exitCode(), result.err());
		String code = server.getUrl() + "metrics/code/demo/";
		assertEquals(List.of(code + "src%2FMain.java?t=main%3AHEAD&selection=7", code + "src?t=main%3AHEAD",
				code + "?t=main%3AHEAD"), result.outLines());
		assertEquals(List.of(), server.getRequestLog());
	}

	@Test
	void opensOnThePreCommitBranchAndReportsFailures(@TempDir Path outside) {
		String main = src.resolve("Main.java").toString();
		assertEquals(List.of(server.getUrl() + "metrics/code/demo/src%2FMain.java?t=__precommit__alice__branch__main%3AHEAD"),
				run("browse", serverOption(server), "--only-print-url", "--open-on-pre-commit-branch", main).outLines());

		Result unmapped = run("browse", serverOption(server), "--only-print-url", outside.toString());
		assertEquals(1, unmapped.exitCode());
		assertEquals("No .melnevo.toml configuration file found in the path hierarchy of '" + outside + "'.\n",
				unmapped.err());

		// The tests run headless, so the desktop browser cannot open anything.
		Result headless = run("browse", serverOption(server), main);
		assertEquals(1, headless.exitCode());
		assertEquals("Failed to open the following URIs in your web browser: <" + server.getUrl()
				+ "metrics/code/demo/src%2FMain.java?t=main%3AHEAD>\n", headless.err());
	}
}

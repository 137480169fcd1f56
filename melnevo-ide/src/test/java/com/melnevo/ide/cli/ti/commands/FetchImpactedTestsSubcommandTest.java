package com.melnevo.ide.cli.ti.commands;

import static com.melnevo.ide.cli.CliTestSupport.run;
import static com.melnevo.ide.cli.CliTestSupport.serverOption;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.ide.cli.CliTestSupport;
import com.melnevo.ide.cli.CliTestSupport.Result;
import com.melnevo.stub.server.StubServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code melnevo-dev fetch-impacted-tests} against the server stand-in. */
class FetchImpactedTestsSubcommandTest {

	@TempDir
	private Path dir;

	private StubServer server;

	@BeforeEach
	void setUp() throws Exception {
		server = CliTestSupport.startServer(CliTestSupport.DATA);
		CliTestSupport.createWorkingCopy(dir, server);
	}

	@AfterEach
	void tearDown() {
		server.stop();
	}

	@Test
	void autoFetchesTheTestsImpactedByTheLastCommitFromAllPartitions() {
		Result result = run("fetch-impacted-tests", serverOption(server), dir.toString());

		assertEquals(0, result.exitCode(), result.err());
		assertEquals(List.of("AppIT#start", "MainTest#run", "UtilTest#join"),
				result.outLines().stream().sorted().toList());
		assertTrue(server.getRequestLog().stream().anyMatch(request -> request.startsWith(
				"GET /api/v9.4/projects/demo/impacted-tests?baseline=main%3AHEADp1&end=main%3AHEAD&partitions=")));
		assertEquals(1, run("fetch-impacted-tests", serverOption(server), "-n", "1", dir.toString()).outLines().size());
	}

	@Test
	void coverageReportsUnknownPartitionsAndUsesThePreCommitBranch() {
		Result unknown = run("fetch-impacted-tests", serverOption(server), "--strategy", "COVERAGE", "--only-partition",
				"nope", dir.toString());
		assertEquals(1, unknown.exitCode());
		assertEquals("None of the partitions requested via --only-partition are available on the Melnevo server. "
				+ "(Available partitions: 'integration', 'unit')\n", unknown.err());

		Result partly = run("fetch-impacted-tests", serverOption(server), "--strategy", "coverage", "--only-partition",
				"unit,nope", dir.toString());
		assertEquals(0, partly.exitCode());
		assertEquals(List.of("MainTest#run", "UtilTest#join"), partly.outLines());
		assertEquals("Not all of the partitions requested via --only-partition are present on the Melnevo server. "
				+ "(Missing partitions: 'nope')\n", partly.err());

		run("fetch-impacted-tests", serverOption(server), "--on-pre-commit-branch", dir.toString());
		assertTrue(server.getRequestLog().contains("GET /api/v2026.5/projects/demo/test-coverage/testwise/partitions"
				+ "?t=__precommit__alice__branch__main%3AHEAD user=alice"));
	}

	@Test
	void autoFallsBackToRelatedTestsWhenTheServerHasNoPartitions() throws Exception {
		StubServer withoutPartitions = CliTestSupport.startServer("""
				{"users": {"alice": "s3cret"}, "projects": [{"id": "demo", "branches": {"main": {
				  "relatedTests": ["MainTest#run", "UtilTest#join", "AppIT#start"]}}}]}""");
		try {
			String[] options = { "fetch-impacted-tests", serverOption(withoutPartitions),
					"--override-server-url=" + withoutPartitions.getUrl(), "-n", "2", dir.toString() };
			Result result = run(options);

			assertEquals(0, result.exitCode());
			assertEquals(List.of("MainTest#run", "UtilTest#join"), result.outLines());
			assertEquals("No test-wise coverage partitions are present on the Melnevo server. "
					+ "Falling back to --strategy SIMILARITY.\n", result.err());
			assertTrue(withoutPartitions.getRequestLog().stream()
					.anyMatch(request -> request.contains("/tests/related-to?") && request.contains("&limit=2 ")));
		} finally {
			withoutPartitions.stop();
		}
	}
}

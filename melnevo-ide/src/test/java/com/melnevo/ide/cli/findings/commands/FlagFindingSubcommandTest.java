package com.melnevo.ide.cli.findings.commands;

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

/** {@code melnevo-dev flag-finding} against the server stand-in. */
class FlagFindingSubcommandTest {

	@TempDir
	private Path dir;

	private StubServer server;
	private String main;

	@BeforeEach
	void setUp() throws Exception {
		server = CliTestSupport.startServer(CliTestSupport.DATA);
		main = CliTestSupport.createWorkingCopy(dir, server).resolve("src/Main.java").toString();
	}

	@AfterEach
	void tearDown() {
		server.stop();
	}

	@Test
	void aFlaggedFindingIsNoLongerFetched() {
		Result flag = run("flag-finding", serverOption(server), "--path", main, "--finding-id", "F-1", "--flag-type",
				"FALSE_POSITIVE", "--rationale", "generated code");

		assertEquals(0, flag.exitCode(), flag.err());
		assertEquals("", flag.out() + flag.err());
		assertEquals(List.of(main + ":7:1: error: Open task: FIXME"),
				run("fetch-findings", serverOption(server), main).outLines());
	}

	@Test
	void unknownFindingAndMissingRationaleGiveTheCodesMessages() {
		String[] options = { "flag-finding", serverOption(server), "--path", main, "--flag-type", "TOLERATION" };

		Result unknown = run(with(options, "--finding-id", "F-99", "--rationale", "why"));
		assertEquals(1, unknown.exitCode());
		assertEquals("The Melnevo server <" + server.getUrl()
				+ "> could not flag finding F-99. Check Melnevo service logs.\n", unknown.err());

		Result emptyRationale = run(with(options, "--finding-id", "F-2", "--rationale", ""));
		assertEquals(0, emptyRationale.exitCode());
		assertEquals("The Melnevo server <" + server.getUrl()
				+ "> requires a rationale to flag findings. Please retry and provide a rationale.\n",
				emptyRationale.err());

		Result noRationale = run(with(options, "--finding-id", "F-2"));
		assertEquals(2, noRationale.exitCode());
		assertTrue(noRationale.err().startsWith("Missing required option: '--rationale=RATIONALE'"),
				noRationale.err());
		assertEquals(2, run("fetch-findings", serverOption(server), main).outLines().size());
	}

	private static String[] with(String[] options, String... more) {
		String[] args = new String[options.length + more.length];
		System.arraycopy(options, 0, args, 0, options.length);
		System.arraycopy(more, 0, args, options.length, more.length);
		return args;
	}
}

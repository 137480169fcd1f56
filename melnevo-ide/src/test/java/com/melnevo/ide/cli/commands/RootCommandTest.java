package com.melnevo.ide.cli.commands;

import static com.melnevo.ide.cli.CliTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.ide.cli.CliTestSupport.Result;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The root command's own jobs: help, version, license, completion script and usage errors. */
class RootCommandTest {

	@Test
	void helpListsTheVisibleSubcommands() {
		Result result = run("--help");

		assertEquals(0, result.exitCode());
		for (String command : List.of("pre-commit", "fetch-findings", "open-in-browser", "fetch-impacted-tests",
				"verify-configuration", "generate-completion", "mcp", "help", "license")) {
			assertTrue(result.out().contains("\n  " + command), command);
		}
		assertFalse(result.out().contains("flag-finding"));
	}

	@Test
	void versionPrintsProgramJavaAndOsLines() {
		Result result = run("--version");

		assertEquals(0, result.exitCode());
		assertTrue(result.out().startsWith("melnevo-dev " + RootCommand.getBuildVersionNumber()), result.out());
		assertTrue(result.out().contains("\nJava " + System.getProperty("java.version")));
		assertTrue(result.out().contains("\n" + System.getProperty("os.name") + " "));
	}

	@Test
	void licenseSubcommandAndOptionPrintTheLicenseText() {
		for (String[] args : List.of(new String[] { "license" }, new String[] { "fetch-findings", "--license" })) {
			Result result = run(args);

			assertEquals(0, result.exitCode());
			assertTrue(result.out().startsWith(
					"The command-line client for Melnevo is licensed under the Apache 2.0 License."), result.out());
			assertTrue(result.out().contains("for a full list of included libraries and their licenses."));
		}
	}

	@Test
	void generateCompletionPrintsThePatchedBashScript() {
		Result result = run("generate-completion");

		assertEquals(0, result.exitCode());
		assertTrue(result.out().startsWith("#!/usr/bin/env bash"));
		assertTrue(result.out().contains("# --- ZSH FILE COMPLETION FIX ---"));
		assertTrue(result.out().contains("fetch-findings"));
	}

	@Test
	void helpPrintsTheUsageOfTheNamedSubcommand() {
		Result result = run("help", "pre-commit");

		assertEquals(0, result.exitCode());
		assertTrue(result.out().startsWith("Usage: melnevo-dev pre-commit [OPTIONS] [PATHS...]"), result.out());
		assertTrue(result.out().contains("--upload-all-files"));
	}

	@Test
	void unknownOptionPrintsTheErrorAndUsageWithExitCode2() {
		Result result = run("--no-such-option");

		assertEquals(2, result.exitCode());
		assertTrue(result.err().startsWith("Unknown option: '--no-such-option'"), result.err());
		assertTrue(result.err().contains("Usage: melnevo-dev [OPTIONS] [COMMAND]"));
		assertEquals("", result.out());
	}
}

package com.melnevo.ide.cli.mappings.commands;

import static com.melnevo.ide.cli.CliTestSupport.run;
import static com.melnevo.ide.cli.CliTestSupport.serverOption;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.ide.cli.CliTestSupport;
import com.melnevo.ide.cli.CliTestSupport.Result;
import com.melnevo.stub.server.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** {@code melnevo-dev verify-configuration} against the server stand-in. */
class VerifyConfigurationSubcommandTest {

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
	void aCorrectConfigurationIsVerified() {
		Result result = run("verify-configuration", serverOption(server), dir.toString());

		assertEquals(0, result.exitCode(), result.err());
		assertEquals("Verification successful.\n", result.out());
		assertEquals("", run("verify-config", serverOption(server), "--quiet", dir.toString()).out());
	}

	@Test
	void aBareFileNameVerifiesTheWorkingDirectory() {
		// the tests run in the module's folder, which holds pom.xml and no .melnevo.toml
		Result result = run("verify-configuration", serverOption(server), "pom.xml");

		assertEquals(1, result.exitCode(), result.err());
		assertTrue(result.err().contains("'" + Path.of("").toAbsolutePath() + "'"), result.err());
	}

	@Test
	void aMappedFolderThatIsNoContainerOnTheServerFails() throws Exception {
		Path lib = Files.createDirectory(dir.resolve("lib"));
		Files.writeString(lib.resolve(".melnevo.toml"), "[project]\npath = \"src/Main.java\"\n");

		Result result = run("verify-configuration", serverOption(server), dir.toString());

		assertEquals(1, result.exitCode());
		assertEquals("Verification failed.\n", result.out());
		assertEquals("The local directory " + lib + " got mapped to resource /src/Main.java in project demo on the "
				+ "Melnevo server <" + server.getUrl() + ">, but does not correspond to a directory there.\n",
				result.err());
	}
}

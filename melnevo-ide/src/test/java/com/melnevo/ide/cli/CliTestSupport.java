package com.melnevo.ide.cli;

import com.melnevo.ide.cli.commands.RootCommand;
import com.melnevo.ide.cli.util.picocli.DynamicModelTransformer;
import com.melnevo.stub.server.StubData;
import com.melnevo.stub.server.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;

/** Shared setup of the CLI tests: the server stand-in, a git working copy mapped to it, and in-process CLI runs. */
public final class CliTestSupport {

	/**
	 * One project "demo" (alias "demo-alias"): on "main" two findings in src/Main.java, one in src/Util.java, none in
	 * src/Clean.java, two coverage partitions and related tests; a branch "release" without findings.
	 */
	public static final String DATA = """
			{"users": {"alice": "s3cret"}, "requireFlagRationale": true, "projects": [{"id": "demo",
			  "aliases": ["demo-alias"], "defaultBranch": "main", "branches": {
			  "main": {"files": ["src/Main.java", "src/Util.java", "src/Clean.java"], "findings": [
			    {"id": "F-1", "path": "src/Main.java", "startLine": 3, "message": "Open task: TODO", "assessment": "YELLOW",
			     "category": "Documentation", "typeId": "stub.todo"},
			    {"id": "F-2", "path": "src/Main.java", "startLine": 7, "message": "Open task: FIXME", "assessment": "RED",
			     "category": "Documentation", "typeId": "stub.fixme"},
			    {"id": "F-3", "path": "src/Util.java", "startLine": 1, "message": "Unused import", "assessment": "YELLOW",
			     "category": "Code Anomalies"}],
			   "testPartitions": {"unit": ["MainTest#run", "UtilTest#join"], "integration": ["AppIT#start"]},
			   "relatedTests": ["MainTest#run", "UtilTest#join", "AppIT#start"]},
			  "release": {"files": ["src/Main.java"]}}}]}""";

	/** The contents of src/Main.java: a TODO in line 3 and a FIXME in line 7, as on the server. */
	public static final String MAIN_JAVA = "package demo;\n\n// TODO\nclass Main {\n\n\n\t// FIXME\n}\n";

	static {
		// Plain text on the captured streams, and no desktop browser.
		System.setProperty("picocli.ansi", "false");
		System.setProperty("java.awt.headless", "true");
	}

	/** Exit code and the text printed on stdout and stderr by one CLI run. */
	public record Result(int exitCode, String out, String err) {

		/** The stdout lines. */
		public List<String> outLines() {
			return out.lines().toList();
		}
	}

	private CliTestSupport() {
	}

	/** Starts the stand-in on a free port of 127.0.0.1 with the given JSON data. */
	public static StubServer startServer(String data) throws IOException {
		return StubServer.start(0, StubData.parse(data));
	}

	/** The {@code --server} option with alice's credentials for the given stand-in. */
	public static String serverOption(StubServer server) {
		return "--server=http://alice:s3cret@127.0.0.1:" + server.getPort() + "/";
	}

	/**
	 * Makes a git working copy on branch "main" in the directory: a {@code .melnevo.toml} pointing at the stand-in's
	 * project "demo" and src/Main.java, src/Util.java, src/Clean.java, all committed.
	 */
	public static Path createWorkingCopy(Path dir, StubServer server) throws IOException, GitAPIException {
		Files.writeString(dir.resolve(".melnevo.toml"),
				"version = \"1.0\"\nroot = true\n[server]\nurl = \"" + server.getUrl() + "\"\n[project]\nid = \"demo\"\n");
		Files.createDirectories(dir.resolve("src"));
		Files.writeString(dir.resolve("src/Main.java"), MAIN_JAVA);
		Files.writeString(dir.resolve("src/Util.java"), "import java.util.List;\nclass Util {}\n");
		Files.writeString(dir.resolve("src/Clean.java"), "class Clean {}\n");
		try (Git git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call()) {
			git.add().addFilepattern(".").call();
			git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com")
					.setSign(false).call();
		}
		return dir;
	}

	/** Runs {@code melnevo-dev} in-process with the arguments. */
	public static Result run(String... args) {
		return run(null, args);
	}

	/** Runs {@code melnevo-dev} in-process through {@link RootCommand#parseAndExecute} and captures its output. */
	public static Result run(@Nullable DynamicModelTransformer modelTransformer, String... args) {
		PrintStream originalOut = System.out;
		PrintStream originalErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
			System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
			int exitCode = RootCommand.parseAndExecute(modelTransformer, args);
			return new Result(exitCode, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
		} finally {
			System.setOut(originalOut);
			System.setErr(originalErr);
		}
	}
}

package com.melnevo.ide.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.ide.config.path.CodePath;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests the reading and merging of {@code .melnevo.toml} files. */
class MelnevoConfigReaderTest {

	@TempDir
	Path root;

	private void write(Path directory, String toml) throws IOException {
		Files.createDirectories(directory);
		Files.writeString(directory.resolve(MelnevoConfigReader.MELNEVO_TOML_FILE_NAME), toml);
	}

	@Test
	void readsServerProjectBranchAndPath() throws Exception {
		write(root, """
				version = "1.0"
				[server]
				url = "http://127.0.0.1:8180/"
				[project]
				id = "demo"
				branch = "release"
				path = "backend"
				""");
		Path start = Files.createDirectories(root.resolve("src/main"));

		MelnevoConfig config = new MelnevoConfigReader().read(start).orElseThrow();

		assertEquals(URI.create("http://127.0.0.1:8180/"), config.getServerUrl());
		assertEquals("demo", config.getProjectId());
		assertEquals(Optional.of("release"), config.getProjectBranchOverride());
		assertEquals(CodePath.parse("backend"), config.getProjectPath());
		assertEquals(root, config.getLocalBasePath());
	}

	@Test
	void nearestFileWinsAndRootStopsTheSearch() throws Exception {
		write(root, """
				[server]
				url = "http://outer.example/"
				[project]
				id = "outer"
				""");
		Path module = root.resolve("module");
		write(module, """
				root = true
				[server]
				url = "http://inner.example/"
				[project]
				id = "inner"
				""");

		MelnevoConfig config = new MelnevoConfigReader().read(module).orElseThrow();

		assertEquals("inner", config.getProjectId());
		assertEquals(URI.create("http://inner.example/"), config.getServerUrl());
		assertEquals(module, config.getLocalBasePath());
	}

	@Test
	void missingServerUrlIsInvalid() throws Exception {
		write(root, """
				[project]
				id = "demo"
				""");

		InvalidConfigException e = assertThrows(InvalidConfigException.class,
				() -> new MelnevoConfigReader().read(root));
		assertTrue(e.getMessage().contains("server.url is missing"), e.getMessage());
	}

	@Test
	void relativeUrlAndUnknownVersionAreInvalid() throws Exception {
		write(root, """
				[server]
				url = "melnevo/"
				""");
		assertTrue(assertThrows(InvalidConfigException.class, () -> new MelnevoConfigReader().read(root))
				.getMessage().contains("URL must be absolute"));

		write(root, """
				version = "2.0"
				""");
		assertTrue(assertThrows(InvalidConfigException.class, () -> new MelnevoConfigReader().read(root))
				.getMessage().contains("Unexpected version: 2.0"));
	}

	@Test
	void noFileGivesNoConfig() throws Exception {
		assertTrue(new MelnevoConfigReader().read(root, root).isEmpty());
	}
}

package com.melnevo.ide.commons.mappings.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.ide.commons.mappings.exceptions.ResourceNotMelnevoEnabledException;
import com.melnevo.ide.commons.mappings.exceptions.TomlConfigInvalidException;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The lookup of a local path's server, project, code path and branch in the {@code .melnevo.toml} files. */
class MelnevoTomlResourceMappingServiceTest {

	private static final URI SERVER = URI.create("http://127.0.0.1:8180/");

	@TempDir
	private Path dir;

	private final MelnevoTomlResourceMappingService service = new MelnevoTomlResourceMappingService();

	@Test
	void mapsBelowTheProjectPathOnTheConfiguredOrVcsBranch() throws Exception {
		Files.writeString(dir.resolve(".melnevo.toml"),
				"root = true\n[server]\nurl = \"" + SERVER + "\"\n[project]\nid = \"demo\"\npath = \"backend\"\n");
		Path sub = Files.createDirectories(dir.resolve("sub"));
		Files.writeString(sub.resolve(".melnevo.toml"), "[project]\nbranch = \"release\"\n");
		Files.writeString(dir.resolve("Top.java"), "");

		RemoteResourceReference top = map(dir.resolve("Top.java"), "main");
		assertEquals(SERVER, top.getServerUrl());
		assertEquals("demo", top.getMelnevoProject());
		assertEquals(CodePath.of("backend", "Top.java"), top.getCodePath());
		assertEquals(Optional.of("main"), top.getBranch());
		assertEquals(Optional.empty(), map(dir.resolve("Top.java"), null).getBranch());

		// The nearer file's branch wins over the VCS branch; a file that does not exist yet maps as well.
		RemoteResourceReference nested = map(sub.resolve("New.java"), "main");
		assertEquals(CodePath.of("backend", "sub", "New.java"), nested.getCodePath());
		assertEquals(Optional.of("release"), nested.getBranch());

		RemoteResourceReference folder = service
				.map(new VcsResourceReference(ResourceReference.forFolder(sub.toUri()), null)).getRemoteResource();
		assertEquals(CodePath.of("backend", "sub"), folder.getCodePath());
		assertTrue(folder.isFolder());

		assertEquals(Set.of(ResourceReference.forFolder(dir.toUri()), ResourceReference.forFolder(sub.toUri())),
				service.findPotentialMappingRoots(ResourceReference.forFolder(dir.toUri())));
	}

	@Test
	void pathsWithoutOrWithAnIncompleteConfigurationCannotBeMapped() throws Exception {
		assertThrows(ResourceNotMelnevoEnabledException.class, () -> map(dir.resolve("A.java"), "main"));

		Files.writeString(dir.resolve(".melnevo.toml"), "root = true\n[project]\nid = \"demo\"\n");
		assertThrows(TomlConfigInvalidException.class, () -> map(dir.resolve("A.java"), "main"));
	}

	private RemoteResourceReference map(Path file, String vcsBranch) throws Exception {
		return service.map(new VcsResourceReference(ResourceReference.forFile(file.toUri()), vcsBranch))
				.getRemoteResource();
	}
}

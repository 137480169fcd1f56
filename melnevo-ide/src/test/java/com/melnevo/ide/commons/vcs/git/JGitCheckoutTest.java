package com.melnevo.ide.commons.vcs.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.ChangeSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The change detection of pre-commit: the uncommitted changes of a Git working copy. */
class JGitCheckoutTest {

	@TempDir
	private Path dir;

	@Test
	void uncommittedChangesAreStagedAndUnstagedChangesOfRegularFiles() throws Exception {
		Files.createDirectories(dir.resolve("src"));
		for (String file : new String[] { "src/Modified.java", "src/Staged.java", "src/Deleted.java", "src/Same.java",
				"src/Renamed.java" }) {
			Files.writeString(dir.resolve(file), "class " + file.substring(4, file.length() - 5) + " {}\n");
		}
		try (Git git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call()) {
			git.add().addFilepattern(".").call();
			git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com")
					.setSign(false).call();
			Files.writeString(dir.resolve("src/Modified.java"), "class Modified { int x; }\n");
			Files.writeString(dir.resolve("src/Staged.java"), "class Staged { int y; }\n");
			Files.writeString(dir.resolve("src/Added.java"), "class Added {}\n");
			git.add().addFilepattern("src/Staged.java").addFilepattern("src/Added.java").call();
			Files.delete(dir.resolve("src/Deleted.java"));
			Files.move(dir.resolve("src/Renamed.java"), dir.resolve("src/NewName.java"));
			git.rm().addFilepattern("src/Renamed.java").call();
			git.add().addFilepattern("src/NewName.java").call();
		}

		try (JGitCheckout checkout = JGitCheckout.open(dir.resolve("src")).orElseThrow()) {
			assertEquals(ResourceReference.forFolder(dir.toUri()), checkout.getCheckoutRoot());
			assertEquals(Optional.of("main"), checkout.getCheckedOutBranch());

			ChangeSet changes = checkout.getUncommittedChanges();
			assertEquals(Set.of("Added.java", "NewName.java"), names(changes.getCreatedFiles()));
			assertEquals(Set.of("Modified.java", "Staged.java"), names(changes.getModifiedFiles()));
			assertEquals(Set.of("Deleted.java", "Renamed.java"), names(changes.getRemovedFiles()));
			assertTrue(changes.getModifiedFiles().contains(ResourceReference.forFile(dir.resolve("src/Staged.java").toUri())));
		}
	}

	private static Set<String> names(ImmutableSet<ResourceReference> files) {
		return files.stream().map(file -> file.toPath().getFileName().toString()).collect(Collectors.toSet());
	}
}

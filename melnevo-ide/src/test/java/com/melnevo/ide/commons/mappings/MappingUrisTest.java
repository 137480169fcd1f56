package com.melnevo.ide.commons.mappings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.ide.commons.findings.IdeLineRange;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.config.path.CodePath;

import java.net.URI;

import org.junit.jupiter.api.Test;

/** The web URLs that open-in-browser prints or opens for files, folders and lines. */
class MappingUrisTest {

	private static final URI SERVER = URI.create("http://127.0.0.1:8180/melnevo");

	@Test
	void fileUrlsCarryTheEscapedPathBranchAndSelectedLines() {
		RemoteResourceReference file = RemoteResourceReference.forFile(SERVER, "my project", "feature/x",
				CodePath.of("src", "A b.java"));

		assertEquals(URI.create("http://127.0.0.1:8180/melnevo/metrics/code/my%20project/src%2FA%20b.java"
				+ "?t=feature%2Fx%3AHEAD&selection=3-5"), MappingUris.createUri(file, IdeLineRange.specified(3, 5)));
		assertEquals(URI.create("http://127.0.0.1:8180/melnevo/metrics/code/demo/A.java?selection=7"),
				MappingUris.createUri(RemoteResourceReference.forFile(SERVER, "demo", null, CodePath.of("A.java")),
						IdeLineRange.specified(7)));
	}

	@Test
	void folderUrlsHaveNoSelection() {
		RemoteResourceReference folder = RemoteResourceReference.forFolder(SERVER, "demo", "main", CodePath.of("src"));

		assertEquals(URI.create("http://127.0.0.1:8180/melnevo/metrics/code/demo/src?t=main%3AHEAD"),
				MappingUris.createUri(folder));
		assertThrows(IllegalArgumentException.class, () -> MappingUris.createUri(folder, IdeLineRange.specified(1)));
	}
}

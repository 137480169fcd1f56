/*
 * Reads text and file length for resource references through IntelliJ's local virtual file system.
 * Both readContents and determineSize resolve the reference with referenceToVirtualFile, which
 * converts it to an I/O file and looks it up. A file that cannot be found gives an empty Optional
 * or -1 rather than an exception.
 */
package com.melnevo.ide.intellij.plugin.services;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;

import java.io.IOException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

public class IntellijResourceResolutionService implements IResourceResolutionService {

	private static final Logger LOGGER = LogManager.getLogger(IntellijResourceResolutionService.class);

	@Override
	public Optional<IIDEProject> getContainingProject(ResourceReference reference) {
		// Always throws, so callers cannot use this service to find a reference's project.
		throw new UnsupportedOperationException("Obsoleted by .melnevo.toml support");
	}

	@Override
	public Optional<String> readContents(ResourceReference reference) {
		try {
			VirtualFile virtualFile = referenceToVirtualFile(reference);
			if (virtualFile == null) {
				return Optional.empty();
			}
			return Optional.of(VfsUtil.loadText(virtualFile));
		} catch (IOException e) {
			// A read failure is logged and returns empty, the same result as a missing file.
			LOGGER.catching(e);
			return Optional.empty();
		}
	}

	/**
	 * Helper method for resolving the given reference to an intellij {@link VirtualFile}, or null if none is found.
	 */
	private static @Nullable VirtualFile referenceToVirtualFile(ResourceReference reference) {
		return LocalFileSystem.getInstance().findFileByIoFile(reference.toPath().toFile());
	}

	@Override
	public long determineSize(ResourceReference reference) {
		VirtualFile virtualFile = referenceToVirtualFile(reference);
		if (virtualFile == null) {
			// Returning -1 keeps "no file" distinct from an existing empty file, whose length is
			// 0.
			return -1;
		}
		return virtualFile.getLength();
	}

}

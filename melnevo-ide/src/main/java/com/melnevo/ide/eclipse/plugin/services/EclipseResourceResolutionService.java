/*
 * Answers resource questions from the Eclipse workspace. A reference is turned into a workspace
 * resource through ResourceReferences.toIResource, and from that come the open containing project
 * or the decoded file text. The size is read from the local file system path instead. Lookups that
 * find nothing give an empty Optional or -1.
 */
package com.melnevo.ide.eclipse.plugin.services;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.eclipse.model.EclipseProject;
import com.melnevo.ide.eclipse.model.ResourceReferences;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Optional;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/** Resolves resources through the Eclipse workspace: projects, and file contents in the file's own charset. */
public class EclipseResourceResolutionService implements IResourceResolutionService {

	private static final Logger LOGGER = LogManager.getLogger(EclipseResourceResolutionService.class);

	@Override
	public Optional<IIDEProject> getContainingProject(ResourceReference reference) {
		// A closed project gives an empty result, so callers never get an EclipseProject that
		// wraps a closed project.
		return ResourceReferences.toIResource(reference).map(IResource::getProject).filter(IProject::isOpen).map(EclipseProject::new);
	}

	@Override
	public Optional<String> readContents(ResourceReference reference) {
		// Folders and projects resolve to resources too, but only files have contents, so anything
		// else ends as empty.
		Optional<IFile> file = ResourceReferences.toIResource(reference).filter(IFile.class::isInstance).map(IFile.class::cast);
		if (file.isEmpty()) {
			return Optional.empty();
		}
		// getContents(true) reads even when the workspace is out of sync with the file system, and
		// try-with-resources closes the stream on every path.
		try (InputStream contents = file.get().getContents(true)) {
			// Decodes with the charset Eclipse reports for this file, which is its own setting or
			// the one it inherits, not the platform default.
			return Optional.of(new String(contents.readAllBytes(), Charset.forName(file.get().getCharset())));
		} catch (CoreException | IOException e) {
			// Read failures are logged and reported as empty rather than passed on.
			LOGGER.catching(e);
			return Optional.empty();
		}
	}

	@Override
	public long determineSize(ResourceReference reference) {
		// Works on the file system path rather than the workspace. References without a path give
		// -1, and so do directories and missing files.
		if (!reference.hasPath()) {
			return -1;
		}
		java.io.File file = reference.toPath().toFile();
		return file.isFile() ? file.length() : -1;
	}
}

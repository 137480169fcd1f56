/*
 * Resolves a ResourceReference through IntelliJ's local virtual file system by turning its URI
 * into a java.io.File. These lookups back three answers: the owning project, the text content and
 * the length. When the file cannot be found, the methods return an empty Optional or -1 instead of
 * throwing.
 */
package com.melnevo.ide.intellij.plugin.services;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.intellij.model.IntellijIDEProject;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** {@link IResourceResolutionService} backed by the IntelliJ {@link LocalFileSystem}. */
public class IntellijResourceResolutionService implements IResourceResolutionService {

	private static final Logger LOGGER = LogManager.getLogger(IntellijResourceResolutionService.class);

	/** Resolves the reference to the virtual file. */
	private static VirtualFile referenceToVirtualFile(ResourceReference resourceReference) {
		// new File(URI) throws IllegalArgumentException for a URI that is not an absolute,
		// hierarchical file URI. findFileByIoFile returns null when the file is not found.
		return LocalFileSystem.getInstance().findFileByIoFile(new File(resourceReference.toUri()));
	}

	private static Optional<Project> referenceToProject(ResourceReference resourceReference) {
		// ofNullable turns "no project guessed" into an empty Optional.
		return Optional.ofNullable(ProjectLocator.getInstance().guessProjectForFile(referenceToVirtualFile(
				resourceReference)));
	}

	@Override
	public Optional<IIDEProject> getContainingProject(ResourceReference resourceReference) {
		return referenceToProject(resourceReference).map(IntellijIDEProject::new);
	}

	@Override
	public Optional<String> readContents(ResourceReference resourceReference) {
		try {
			VirtualFile virtualFile = referenceToVirtualFile(resourceReference);
			if (virtualFile == null) {
				return Optional.empty();
			}
			// loadText decodes the content using the virtual file's charset.
			return Optional.of(VfsUtil.loadText(virtualFile));
		} catch (IOException e) {
			LOGGER.catching(e);
			return Optional.empty();
		}
	}

	@Override
	public long determineSize(ResourceReference resourceReference) {
		VirtualFile virtualFile = referenceToVirtualFile(resourceReference);
		if (virtualFile == null) {
			// -1 marks a missing file, so it cannot be confused with an empty file of length 0.
			return -1;
		}
		return virtualFile.getLength();
	}
}

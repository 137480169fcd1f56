/*
 * Resolves resource references to IntelliJ virtual files and answers questions about them: which
 * open project contains the file, its text, and its size. Every public method starts from
 * referenceToVirtualFile, and an unresolved file yields an empty Optional or -1.
 */
package com.melnevo.ide.intellij.plugin.services;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.services.IResourceResolutionService;
import com.melnevo.ide.intellij.model.IntellijIDEProject;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class IntellijResourceResolutionService implements IResourceResolutionService {

	private final INotificationService notificationService;

	public IntellijResourceResolutionService(INotificationService notificationService) {
		this.notificationService = notificationService;
	}

	/**
	 * Looks up the reference's URI as a java.io.File in IntelliJ's local file system; the result
	 * is null when no file is found there.
	 */
	private static VirtualFile referenceToVirtualFile(ResourceReference reference) {
		LocalFileSystem fileSystem = LocalFileSystem.getInstance();
		return fileSystem.findFileByIoFile(new File(reference.toUri()));
	}

	@NotNull
	private static Optional<Project> referenceToProject(ResourceReference reference) {
		VirtualFile virtualFile = referenceToVirtualFile(reference);
		// ofNullable turns a null from guessProjectForFile into an empty Optional.
		return Optional.ofNullable(ProjectLocator.getInstance().guessProjectForFile(virtualFile));
	}

	@Override
	public Optional<IIDEProject> getContainingProject(ResourceReference reference) {
		return referenceToProject(reference).map(IntellijIDEProject::new);
	}

	@Override
	public Optional<String> readContents(ResourceReference reference) {
		try {
			VirtualFile virtualFile = referenceToVirtualFile(reference);
			if (virtualFile == null) {
				return Optional.empty();
			}
			// No charset is given, so the bytes are decoded with the platform default charset.
			return Optional.of(new String(virtualFile.contentsToByteArray()));
		} catch (IOException e) {
			// A read failure is shown to the user and returns empty, the same as a missing file.
			notificationService.reportUserFriendlyError(e.getLocalizedMessage());
			return Optional.empty();
		}
	}

	@Override
	public long determineSize(ResourceReference reference) {
		VirtualFile virtualFile = referenceToVirtualFile(reference);
		if (virtualFile == null) {
			// -1 marks an unresolved reference, so it is distinct from a zero-length file, which
			// returns 0.
			return -1;
		}

		return virtualFile.getLength();
	}

}

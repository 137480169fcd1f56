/*
 * Exposes an IntelliJ file or folder to IDE-neutral code as a physical resource by pairing a
 * VirtualFile with the Project it was opened in. Path, name and folder checks read straight from
 * the VirtualFile. Identity comes from the ResourceReference built from that file, and the static
 * belongsToProject test uses the project's content roots.
 */
package com.melnevo.ide.intellij.model;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file or folder of an IntelliJ project, backed by a {@link VirtualFile}.
 */
public class IntellijResource implements IPhysicalResource {

	private final VirtualFile fileOrFolderResource;
	private final Project project;

	/** Constructor. */
	public IntellijResource(@NotNull VirtualFile fileOrFolderResource, Project project) {
		this.fileOrFolderResource = fileOrFolderResource;
		this.project = project;
	}

	@Override
	public String getPath() {
		return fileOrFolderResource.getPath();
	}

	public String getName() {
		return fileOrFolderResource.getName();
	}

	/**
	 * A new IntellijIDEProject wraps the stored project on each call, so this Optional is never
	 * empty.
	 */
	public Optional<IIDEProject> getIDEProject() {
		return Optional.of(new IntellijIDEProject(project));
	}

	public boolean isFolder() {
		return fileOrFolderResource.isDirectory();
	}

	/**
	 * Built only from the wrapped file, so the stored project plays no part in the reference.
	 */
	public ResourceReference toReference() {
		return ResourceReferences.fromVirtualFile(fileOrFolderResource).get();
	}

	/**
	 * @return whether the given file is located within the given project's
	 * 	content roots.
	 */
	public static boolean belongsToProject(@NotNull VirtualFile file, @Nullable Project project) {
		if (project == null || project.isDisposed()) {
			// A missing or disposed project contains no files
			return false;
		}
		// The project base folder counts as belonging even when it is not a content root; any
		// other file needs a content root from the project file index.
		if (file.getPath().equals(project.getBasePath())) {
			return true;
		}
		return ProjectRootManager.getInstance(project).getFileIndex().getContentRootForFile(file) != null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		IntellijResource that = (IntellijResource) o;
		// Two wrappers built with different projects compare equal when their file references
		// match.
		return Objects.equals(toReference(), that.toReference());
	}

	@Override
	public int hashCode() {
		// Hashes the same reference that equals compares, keeping the two consistent.
		return Objects.hash(toReference());
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}

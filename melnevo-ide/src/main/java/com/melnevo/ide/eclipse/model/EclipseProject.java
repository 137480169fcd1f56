/*
 * Wraps an Eclipse workspace project. Equality, hash code and display text all come from the
 * wrapped project.
 */
package com.melnevo.ide.eclipse.model;

import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.ResourceReference;
import java.util.Objects;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.core.resources.IProject;

/** An Eclipse workspace project as an {@link IIDEProject}. */
public final class EclipseProject implements IIDEProject {

	private final IProject project;

	/** Constructor. */
	public EclipseProject(IProject project) {
		// Null is rejected here, so equals, hashCode and toString never meet a null project.
		this.project = Objects.requireNonNull(project);
	}

	/** The Eclipse project. */
	public IProject getProject() {
		return project;
	}

	@Override
	public ResourceReference getRootDirectory() {
		// A project is never of type FILE, so ResourceReferences turns it into a folder reference
		// with a trailing slash.
		return ResourceReferences.fromIResource(project).orElseThrow(
				() -> new IllegalStateException("Project " + project.getName() + " has no location"));
	}

	@Override
	public boolean equals(@Nullable Object other) {
		// Two wrappers are equal exactly when their projects are equal, which matches hashCode
		// below.
		return other instanceof EclipseProject that && project.equals(that.project);
	}

	@Override
	public int hashCode() {
		return project.hashCode();
	}

	@Override
	public String toString() {
		return project.getName();
	}
}

/*
 * Finds the workspace resources at a referenced location, picks the first whose project is
 * accessible and records Subversive as its repository provider, and wraps that project in an
 * EclipseSubversiveCheckout. An empty Optional means no candidate passed. The provider check reads
 * a persistent project property, and a failed read counts as not shared.
 */
package com.melnevo.ide.eclipse.vcs.subversive;

import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.services.ISupportedCheckout;
import java.util.Arrays;
import java.util.Optional;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/** Opens {@link EclipseSubversiveCheckout}s for resources in projects shared with Subversive. */
public enum SubversiveSupportedCheckout implements ISupportedCheckout {

	/** The only instance. */
	INSTANCE;

	/** The persistent project property in which Eclipse Team records a project's repository provider. */
	private static final QualifiedName REPOSITORY_PROVIDER_PROPERTY = new QualifiedName("org.eclipse.team.core",
			"repository");

	@Override
	public String getDisplayName() {
		return "Subversive";
	}

	@Override
	public Optional<? extends ICheckout> openCheckout(ResourceReference resource) throws CheckoutException {
		// One location can map to several workspace resources, so every candidate is collected,
		// with files and containers looked up separately.
		IResource[] candidates = resource.isFile()
				? ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(resource.toUri())
				: ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(resource.toUri());
		// The first candidate in array order wins; the null check skips resources without a
		// project, such as the workspace root.
		Optional<IProject> project = Arrays.stream(candidates).map(IResource::getProject)
				.filter(candidate -> candidate != null && isSharedWithSubversive(candidate)).findFirst();
		if (project.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(new EclipseSubversiveCheckout(project.get()));
	}

	private static boolean isSharedWithSubversive(IProject project) {
		try {
			// isAccessible is checked first, so the property is only read on open, existing
			// projects.
			return project.isAccessible() && EclipseSubversiveCheckout.REPOSITORY_PROVIDER_ID
					.equals(project.getPersistentProperty(REPOSITORY_PROVIDER_PROPERTY));
		} catch (CoreException e) {
			// A failed property read counts as not shared, so openCheckout returns empty instead
			// of throwing.
			return false;
		}
	}
}

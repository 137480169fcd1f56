// Stand-in for the maker's UI library org.solmerio.ide.commons.ui.adt.AdtUtils: called members only.
package org.solmerio.ide.commons.ui.adt;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/** Tells ABAP (ADT) projects and resources apart. */
public final class AdtUtils {

	/** The nature ID of ABAP projects. */
	private static final String ABAP_NATURE = "com.sap.adt.abapnature";

	private AdtUtils() {
	}

	/** Whether the project is an open ABAP project. */
	public static boolean isAdtProject(IProject project) {
		try {
			return project != null && project.isOpen() && project.hasNature(ABAP_NATURE);
		} catch (CoreException e) {
			return false;
		}
	}

	/** Whether the resource lies in an ABAP project. */
	public static boolean isAdtResource(IResource resource) {
		return resource != null && isAdtProject(resource.getProject());
	}
}

// Stand-in for SAP ADT com.sap.adt.tools.core.urimapping.UriMappingContext: called members only.
package com.sap.adt.tools.core.urimapping;

import java.util.Objects;
import org.eclipse.core.resources.IProject;

/** Context of a URI mapping: the ABAP project. */
public class UriMappingContext {

	private final IProject project;

	/** Constructor. */
	public UriMappingContext(IProject project) {
		this.project = Objects.requireNonNull(project);
	}

	/** The project. */
	public IProject getProject() {
		return project;
	}
}

/*
 * Adapts an IntelliJ Project to the IIDEProject interface, exposing its base directory as a
 * resource and handing back the raw platform project.
 */
package com.melnevo.ide.intellij.model;

import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.IPhysicalResource;

public class IntellijIDEProject implements IIDEProject {
	private final Project ideProject;

	public IntellijIDEProject(Project project) {
		this.ideProject = project;
	}

	@Override
	public IPhysicalResource getRootDirectory() {
		// Each call builds a fresh resource wrapper that pairs the base directory with its owning
		// project.
		return new IntellijResource(ideProject.getBaseDir(), ideProject);
	}

	@Override
	public Object getProject() {
		return ideProject;
	}
}

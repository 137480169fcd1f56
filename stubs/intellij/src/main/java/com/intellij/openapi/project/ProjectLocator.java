/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.project.ProjectLocator, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/** Finds the open projects a file belongs to (by base path). */
public class ProjectLocator {

	private static final ProjectLocator INSTANCE = new ProjectLocator();

	private final List<Project> openProjects = new CopyOnWriteArrayList<>();

	/** The locator. */
	public static ProjectLocator getInstance() {
		return INSTANCE;
	}

	/** Makes a project known (the platform knows the open projects). */
	public void projectOpened(@NotNull Project project) {
		openProjects.add(project);
	}

	/** The open projects whose base path contains the file. */
	public @NotNull Collection<Project> getProjectsForFile(@NotNull VirtualFile file) {
		String path = file.getPath();
		return openProjects.stream().filter(project -> !project.isDisposed() && project.getBasePath() != null
				&& (path.equals(project.getBasePath()) || path.startsWith(project.getBasePath() + "/"))).toList();
	}
}

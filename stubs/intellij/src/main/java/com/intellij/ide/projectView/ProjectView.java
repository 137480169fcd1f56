/*
 * Stand-in for the IntelliJ Platform class com.intellij.ide.projectView.ProjectView, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ide.projectView;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The project view of a project; the stand-in remembers the last selected file. */
public class ProjectView {

	private static final Map<Project, ProjectView> INSTANCES = new WeakHashMap<>();

	private final AbstractProjectViewPane pane = new AbstractProjectViewPane();
	private volatile @Nullable VirtualFile selectedFile;

	/** The view of a project. */
	public static synchronized @NotNull ProjectView getInstance(@NotNull Project project) {
		return INSTANCES.computeIfAbsent(Objects.requireNonNull(project), p -> new ProjectView());
	}

	/** The current pane. */
	public @Nullable AbstractProjectViewPane getCurrentProjectViewPane() {
		return pane;
	}

	/** Selects the file. */
	public void select(@Nullable Object element, @NotNull VirtualFile file, boolean requestFocus) {
		this.selectedFile = file;
	}

	/** The last selected file. */
	public @Nullable VirtualFile getSelectedFile() {
		return selectedFile;
	}
}

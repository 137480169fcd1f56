/*
 * Selects a file in the project view, or selects the first node of the current project view tree
 * when the file's path equals the project's base path. navigate chooses between those two cases.
 * canNavigate and canNavigateToSource both allow navigation only while the file is still valid.
 */
package com.melnevo.ide.intellij.util.projectview;

import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.util.ui.tree.TreeUtil;

import java.util.Objects;

/**
 * Selects a file in the project view. In case the file represents the {@link Project#getBasePath() project
 * directory} then the root directory is selected.
 */
public class SelectInProjectViewNavigatable implements Navigatable {

	private final Project project;
	private final VirtualFile file;

	public SelectInProjectViewNavigatable(Project project, VirtualFile file) {
		this.project = Objects.requireNonNull(project);
		this.file = Objects.requireNonNull(file);
	}

	@Override
	public void navigate(boolean requestFocus) {
		// The match is an exact comparison of path strings. A null base path never matches, so
		// such a file goes through the normal select path.
		if (isProjectBaseDir()) {
			selectProjectViewRoot();
		} else {
			ProjectView.getInstance(project).select(null, file, requestFocus);
		}
	}

	@Override
	public boolean canNavigate() {
		return file.isValid();
	}

	@Override
	public boolean canNavigateToSource() {
		return file.isValid();
	}

	private boolean isProjectBaseDir() {
		return file.getPath().equals(project.getBasePath());
	}

	private void selectProjectViewRoot() {
		// If there is no current pane, nothing is selected and no error is raised.
		AbstractProjectViewPane pane = ProjectView.getInstance(project).getCurrentProjectViewPane();
		if (pane != null) {
			TreeUtil.selectFirstNode(pane.getTree());
		}
	}
}

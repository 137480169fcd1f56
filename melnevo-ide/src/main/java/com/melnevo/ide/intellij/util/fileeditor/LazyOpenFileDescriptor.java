package com.melnevo.ide.intellij.util.fileeditor;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import java.util.Objects;

/**
 * A {@link Navigatable} that opens a file at a line. The {@link OpenFileDescriptor} is only created when navigating,
 * as creating it ties a marker to the file's document; holding many of these (e.g. one per finding) is therefore
 * cheap.
 */
public class LazyOpenFileDescriptor implements Navigatable {

	private final Project project;
	private final VirtualFile file;
	private final int line;

	/**
	 * @param line The 0-based line to open the file at.
	 */
	public LazyOpenFileDescriptor(Project project, VirtualFile file, int line) {
		this.project = Objects.requireNonNull(project);
		this.file = Objects.requireNonNull(file);
		this.line = line;
	}

	@Override
	public void navigate(boolean requestFocus) {
		createDescriptor().navigate(requestFocus);
	}

	@Override
	public boolean canNavigate() {
		// A deleted file or a closed project cannot be opened any more.
		return file.isValid() && !project.isDisposed();
	}

	@Override
	public boolean canNavigateToSource() {
		return canNavigate();
	}

	private OpenFileDescriptor createDescriptor() {
		return new OpenFileDescriptor(project, file, Math.max(0, line), 0);
	}
}

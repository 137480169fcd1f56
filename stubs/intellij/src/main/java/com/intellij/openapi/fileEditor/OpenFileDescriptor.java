/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.fileEditor.OpenFileDescriptor, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A place in a file to open an editor at. */
public class OpenFileDescriptor implements Navigatable {

	private final Project project;
	private final VirtualFile file;
	private final int line;
	private final int column;

	/** A place at a 0-based line and column. */
	public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file, int logicalLine, int logicalColumn) {
		this.project = Objects.requireNonNull(project);
		this.file = Objects.requireNonNull(file);
		this.line = logicalLine;
		this.column = logicalColumn;
	}

	/** The file. */
	public @NotNull VirtualFile getFile() {
		return file;
	}

	/** The 0-based line. */
	public int getLine() {
		return line;
	}

	/** The 0-based column. */
	public int getColumn() {
		return column;
	}

	@Override
	public void navigate(boolean requestFocus) {
		FileEditorManager.getInstance(project).openFile(file);
	}

	@Override
	public boolean canNavigate() {
		return file.isValid();
	}
}

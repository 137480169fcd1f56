/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.fileEditor.FileEditorManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The files open in a project's editors; the last opened one is selected. */
public class FileEditorManager {

	private static final Map<Project, FileEditorManager> INSTANCES = new WeakHashMap<>();

	private final List<VirtualFile> openFiles = new CopyOnWriteArrayList<>();
	private volatile @Nullable Editor selectedTextEditor;

	/** The manager of a project. */
	public static synchronized @NotNull FileEditorManager getInstance(@NotNull Project project) {
		return INSTANCES.computeIfAbsent(Objects.requireNonNull(project), p -> new FileEditorManager());
	}

	/** Opens a file (the user does this on the platform). */
	public void openFile(@NotNull VirtualFile file) {
		openFiles.remove(file);
		openFiles.add(file);
	}

	/** Sets the selected text editor. */
	public void setSelectedTextEditor(@Nullable Editor editor) {
		this.selectedTextEditor = editor;
	}

	/** The open files. */
	public VirtualFile @NotNull [] getOpenFiles() {
		return openFiles.toArray(new VirtualFile[0]);
	}

	/** The selected files. */
	public VirtualFile @NotNull [] getSelectedFiles() {
		return openFiles.isEmpty() ? new VirtualFile[0] : new VirtualFile[] { openFiles.get(openFiles.size() - 1) };
	}

	/** The selected text editor, if any. */
	public @Nullable Editor getSelectedTextEditor() {
		return selectedTextEditor;
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.fileEditor.FileEditorManagerListener, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/** Sees files opened in editors. */
public interface FileEditorManagerListener {

	/** A file was opened. */
	default void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
	}
}

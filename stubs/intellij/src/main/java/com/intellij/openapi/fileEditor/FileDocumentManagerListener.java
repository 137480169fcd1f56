/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.fileEditor.FileDocumentManagerListener, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.fileEditor;

/** Sees documents being saved. */
public interface FileDocumentManagerListener {

	/** All documents are about to be saved. */
	default void beforeAllDocumentsSaving() {
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.CommonDataKeys, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

/** Common data keys. */
public class CommonDataKeys {

	/** The project. */
	public static final DataKey<Project> PROJECT = DataKey.create("project");
	/** The editor. */
	public static final DataKey<Editor> EDITOR = DataKey.create("editor");
	/** The PSI file. */
	public static final DataKey<PsiFile> PSI_FILE = DataKey.create("psi.File");
	/** The virtual file. */
	public static final DataKey<VirtualFile> VIRTUAL_FILE = DataKey.create("virtualFile");
	/** The selected virtual files. */
	public static final DataKey<VirtualFile[]> VIRTUAL_FILE_ARRAY = DataKey.create("virtualFileArray");
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.IconUtil, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Icon helpers. */
public class IconUtil {

	/** The icon of a file: folders get the folder icon, files that of their type. */
	public static @NotNull Icon getIcon(@NotNull VirtualFile file, int flags, @Nullable Project project) {
		if (file.isDirectory()) {
			return AllIcons.Nodes.Folder;
		}
		Icon icon = FileTypeManager.getInstance().getFileTypeByFileName(file.getName()).getIcon();
		return icon != null ? icon : AllIcons.FileTypes.Unknown;
	}
}

package com.melnevo.ide.intellij.mappings;

import com.intellij.ide.FileIconProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import icons.MelnevoIcons;

import javax.swing.Icon;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Provides an icon for the .melnevo.toml file.
 */
public class MelnevoTomlIconProvider implements FileIconProvider {

	/**
	 * Only the exact, case-sensitive name ".melnevo.toml" gets the icon. Returning null means
	 * this provider gives no icon for any other file.
	 */
	@Override
	public @Nullable Icon getIcon(@NonNull VirtualFile virtualFile, int flags, @Nullable Project project) {
		if (virtualFile.getName().equals(".melnevo.toml")) {
			return MelnevoIcons.FileIcons.MELNEVO_TOML;
		}
		return null;
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.fileTypes.FileType, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A kind of file, such as Java source. */
public interface FileType {

	/** The name. */
	@NotNull
	String getName();

	/** The icon. */
	@Nullable
	Icon getIcon();
}

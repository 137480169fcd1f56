/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.fileTypes.FileTypeManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.fileTypes;

import com.intellij.icons.AllIcons;

import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/** Knows the file types by extension; the stand-in knows a few. */
public class FileTypeManager {

	private static final FileTypeManager INSTANCE = new FileTypeManager();

	private static final FileType UNKNOWN = type("UNKNOWN", AllIcons.FileTypes.Unknown);
	private static final Map<String, FileType> BY_EXTENSION = Map.of(
			"java", type("JAVA", AllIcons.FileTypes.Java),
			"xml", type("XML", AllIcons.FileTypes.Xml),
			"txt", type("PLAIN_TEXT", AllIcons.FileTypes.Text),
			"md", type("Markdown", AllIcons.FileTypes.Text),
			"toml", type("TOML", AllIcons.FileTypes.Text));

	/** The manager. */
	public static @NotNull FileTypeManager getInstance() {
		return INSTANCE;
	}

	/** The type of a file name, by its extension. */
	public @NotNull FileType getFileTypeByFileName(@NotNull String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return UNKNOWN;
		}
		return BY_EXTENSION.getOrDefault(fileName.substring(dot + 1).toLowerCase(Locale.ROOT), UNKNOWN);
	}

	private static FileType type(String name, Icon icon) {
		return new FileType() {
			@Override
			public @NotNull String getName() {
				return name;
			}

			@Override
			public Icon getIcon() {
				return icon;
			}
		};
	}
}

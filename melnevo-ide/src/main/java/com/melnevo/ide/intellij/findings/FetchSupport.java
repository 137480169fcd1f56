/*
 * Decides whether an editor or tool window is supported by extracting one property from it and
 * checking that property against a fixed set. Only main editors and the tool window whose id is
 * Project are accepted.
 */
package com.melnevo.ide.intellij.findings;

import com.google.common.collect.ImmutableSet;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.wm.ToolWindow;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Contains methods for checking whether a given editor or a given tool window
 * is supported.
 */
public class FetchSupport {

	/**
	 * Matched against ToolWindow.getId, so the comparison is exact and case-sensitive.
	 */
	private static final ImmutableSet<String> SUPPORTED_TOOL_WINDOW_IDS = ImmutableSet.of("Project");
	private static final ImmutableSet<EditorKind> SUPPORTED_EDITOR_KINDS = ImmutableSet.of(EditorKind.MAIN_EDITOR);

	public static boolean isEditorSupported(@Nullable Editor editor) {
		return isSupported(editor, Editor::getEditorKind, SUPPORTED_EDITOR_KINDS);
	}

	public static boolean isToolWindowSupported(@Nullable ToolWindow toolWindow) {
		return isSupported(toolWindow, ToolWindow::getId, SUPPORTED_TOOL_WINDOW_IDS);
	}

	private static <S, T> boolean isSupported(@Nullable S focus, Function<S,T> propertyExtractor,
											  Set<T> supportedProperties) {
		// A null focus, or an extractor that returns null, ends in an empty Optional and yields
		// false instead of throwing; for example, a null editor falls straight through to
		// orElse(false).
		return Optional.ofNullable(focus).map(propertyExtractor).map(supportedProperties::contains).orElse(false);
	}

}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.codeInsight.hint.HintManagerImpl, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import com.intellij.ui.HintHint;
import com.intellij.ui.LightweightHint;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Shows hints over editors. */
public class HintManagerImpl {

	private static final HintManagerImpl INSTANCE = new HintManagerImpl();

	private final List<LightweightHint> shown = new ArrayList<>();

	/** The hint manager. */
	public static HintManagerImpl getInstanceImpl() {
		return INSTANCE;
	}

	/** Shows a hint at a point of the editor. */
	public synchronized void showEditorHint(@NotNull LightweightHint hint, @NotNull Editor editor, @NotNull Point p,
			int flags, int timeout, boolean reviveOnEditorChange, @NotNull HintHint hintInfo) {
		hint.show(editor.getComponent(), p.x, p.y);
		shown.add(hint);
	}

	/** Hides the shown hints; returns whether any was hidden. */
	public synchronized boolean hideHints(int mask, boolean onlyOne, boolean editorChanged) {
		boolean any = !shown.isEmpty();
		shown.forEach(LightweightHint::hide);
		shown.clear();
		return any;
	}
}

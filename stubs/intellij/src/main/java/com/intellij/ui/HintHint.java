/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.HintHint, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import java.awt.Point;

import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;

/** Where and how a hint is shown. */
public class HintHint {

	private final Editor editor;
	private final Point point;

	/** A hint at a point of an editor. */
	public HintHint(@NotNull Editor editor, @NotNull Point point) {
		this.editor = editor;
		this.point = point;
	}

	/** The editor. */
	public Editor getEditor() {
		return editor;
	}

	/** The point. */
	public Point getPoint() {
		return point;
	}
}

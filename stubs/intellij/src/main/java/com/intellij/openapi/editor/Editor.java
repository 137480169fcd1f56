/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.editor.Editor, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;

import java.awt.Point;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A text editor. */
public interface Editor {

	/** The document shown. */
	@NotNull
	Document getDocument();

	/** The Swing component. */
	@NotNull
	JComponent getComponent();

	/** What the editor is used for. */
	@NotNull
	EditorKind getEditorKind();

	/** Its markup. */
	@NotNull
	MarkupModel getMarkupModel();

	/** The project, if any. */
	@Nullable
	Project getProject();

	/** The top-left point of a position. */
	@NotNull
	Point logicalPositionToXY(@NotNull LogicalPosition pos);

	/** The position at a point. */
	@NotNull
	LogicalPosition xyToLogicalPosition(@NotNull Point p);
}

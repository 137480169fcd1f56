package com.melnevo.ide.intellij.util.editor;

import com.intellij.diff.util.DiffUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;

import java.awt.Point;

public class EditorUtils {

	/**
	 * Whether this is a "real" source code editor and not something like a diff editor.
	 */
	public static boolean isSourceCodeEditor(Editor editor) {
		return !DiffUtil.isDiffEditor(editor);
	}

	/**
	 * Converts a line number into a y coordinate for the given editor.
	 */
	public static int logicalLineToY(Editor editor, int line) {
		// Column 0 gives the start of the line, so the y value is that line's position regardless
		// of its content.
		Point lineStartPoint = editor.logicalPositionToXY(new LogicalPosition(line, 0));
		return lineStartPoint.y;
	}

	/**
	 * Converts a y coordinate into a line number for the given editor.
	 */
	public static int yToLogicalLine(Editor editor, int y) {
		// The x value is irrelevant to the line. Any y within a line's height maps to that line.
		Point point = new Point(0, y);
		return editor.xyToLogicalPosition(point).line;
	}

}

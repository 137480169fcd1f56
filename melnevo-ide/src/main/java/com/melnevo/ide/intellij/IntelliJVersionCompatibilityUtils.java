/*
 * Computes pixel widths, gutter offsets and line Y bounds for drawing finding markers, varying
 * them by whether the IDE's new UI is on and by which year the full IDE version string contains.
 * isNewUI reads the UI flag by reflection; the other methods branch on it and on version
 * substrings, and the marker offsets build on getGutterOffset.
 */
package com.melnevo.ide.intellij;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.EditorGutterComponentEx;
import com.melnevo.ide.intellij.util.editor.EditorUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntelliJVersionCompatibilityUtils {

	private static final Logger LOGGER = LogManager.getLogger(IntelliJVersionCompatibilityUtils.class);

	/**
	 * Looks up ExperimentalUI by name so the code can run on IDEs without that class; a missing
	 * class or method, or a failed call, yields false.
	 */
	public static boolean isNewUI() {
		try {
			Class<?> experimentalUI = Class.forName("com.intellij.ui.ExperimentalUI");

			Optional<Method> isNewUIMethod = getDeclaredMethod(experimentalUI, "isNewUI");
			if (!isNewUIMethod.isPresent()) {
				return false;
			}

			// The method is static, hence the null receiver.
			return (Boolean) isNewUIMethod.get().invoke(null);
		} catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException e) {
			LOGGER.error("Could not call ExperimentalUI.isNewUI, " +
					"expected API method not available in this IDE version. " +
					ApplicationInfo.getInstance().getFullVersion());
			return false;
		}
	}


	/**
	 * @return the number of pixels used to draw the Finding marker
	 */
	public static int getFindingsLineWidth() {
		// Classic UI gets 2, new UI gets 4, and new UI on a version containing "2021" gets 5.
		if (isNewUI()) {
			if (ApplicationInfo.getInstance().getFullVersion().contains("2021")) {
				return 5;
			}
			return 4;
		}
		return 2;
	}

	public static int getGutterOffset(Editor editor) {
		EditorGutterComponentEx gutter = ((EditorEx) editor).getGutterComponentEx();
		if (isNewUI()) {
			// Years are checked as 2023, then 2022, then 2021, so the first match wins; a new-UI
			// version matching none falls through to the +1 case. E.g. area offset 20 on 2022 new
			// UI gives 17.
			if (ApplicationInfo.getInstance().getFullVersion().contains("2023")) {
				return gutter.getLineMarkerFreePaintersAreaOffset() - 1;
			} else if (ApplicationInfo.getInstance().getFullVersion().contains("2022")) {
				return gutter.getLineMarkerFreePaintersAreaOffset() - 3;
			} else if (ApplicationInfo.getInstance().getFullVersion().contains("2021")) {
				return gutter.getLineMarkerFreePaintersAreaOffset() - 4;
			}
		}
		return gutter.getLineMarkerFreePaintersAreaOffset() + 1;
	}

	public static int getRightFindingMarkerOffsetForNewUI(Editor editor, int findingsLineWidth) {
		if (ApplicationInfo.getInstance().getFullVersion().contains("2022")) {
			// Example: width 4 on a 2022 version with gutter offset 17 gives 17 + 8 + 2 = 27.
			return getGutterOffset(editor) + 2 * findingsLineWidth + 2;
		}
		return getGutterOffset(editor) + 2 * findingsLineWidth + 1;
	}

	public static int getLeftFindingMarkerOffsetForNewUI(Editor editor) {
		if (ApplicationInfo.getInstance().getFullVersion().contains("2021")) {
			return getGutterOffset(editor) - 2;
		}
		return getGutterOffset(editor) - 1;
	}

	public static int getStartY(Editor editor, int line) {
		if (isNewUI()) {
			String version = ApplicationInfo.getInstance().getFullVersion();
			if (version.contains("2023") || version.contains("2022")) {
				// Start uses index line - 1 and end uses line; on 2022/2023 new UI each moves 1
				// pixel inward, so the span shrinks by 2.
				return EditorUtils.logicalLineToY(editor, line - 1) + 1;
			}
		}
		return EditorUtils.logicalLineToY(editor, line - 1);
	}

	public static int getEndY(Editor editor, int line) {
		if (isNewUI()) {
			String version = ApplicationInfo.getInstance().getFullVersion();
			if (version.contains("2023") || version.contains("2022")) {
				return EditorUtils.logicalLineToY(editor, line) - 1;
			}
		}
		return EditorUtils.logicalLineToY(editor, line);
	}

	/**
	 * Turns a missing method into an empty Optional; only methods declared directly on the class
	 * are found.
	 */
	private static Optional<Method> getDeclaredMethod(Class<?> implementingClass, String name,
													  Class<?>... parameterTypes) {
		try {
			return Optional.of(implementingClass.getDeclaredMethod(name, parameterTypes));
		} catch (NoSuchMethodException e) {
			return Optional.empty();
		}
	}
}

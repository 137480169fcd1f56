package com.melnevo.ide.intellij;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.EditorGutterComponentEx;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.dualView.TreeTableView;
import com.melnevo.ide.intellij.util.editor.EditorUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import javax.swing.JComponent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A plugin version throughout our supported range of IntelliJ versions might encounter minor API changes that we want
 * to react to conditionally based on IDE version (e.g., call a different method with the same functionality). This
 * class serves as a central registry of methods where we conditionally handle such differences.
 * <p>
 * Give a thorough description of these scenarios including the IDE version(s) and OS(es) that version is installed on in
 * JavaDoc strings.
 */
public class IntelliJVersionCompatibilityUtils {

	private static final Logger LOGGER = LogManager.getLogger(IntelliJVersionCompatibilityUtils.class);

	/**
	 * In old releases of IntelliJ, the {@link PopupHandler} class had a method called "installPopupMenu" which
	 * was later renamed to "installPopupHandler". This method installs the given popup menu on the
	 * given component.
	 */
	public static void installPopupMenu(TreeTableView component, String groupId, String place) {
		// Tries the older method name first and falls back to the newer one only if it is absent,
		// so at most one of the two is ever invoked.
		Optional<Method> installPopupMethod =
				getStaticMethod(PopupHandler.class, "installPopupMenu", JComponent.class, String.class,
						String.class);
		if (!installPopupMethod.isPresent()) {
			installPopupMethod =
					getStaticMethod(PopupHandler.class, "installPopupHandler", JComponent.class, String.class,
							String.class);
		}

		// Every failure here is only logged; the popup stays uninstalled and the caller is not
		// told.
		if (installPopupMethod.isPresent()) {
			try {
				// Static method, so the receiver is null; the tree table is passed as the declared
				// JComponent parameter.
				installPopupMethod.get()
						.invoke(null, component, groupId, place);
			} catch (IllegalAccessException | InvocationTargetException e) {
				String methodName = installPopupMethod.get()
						.getName();
				LOGGER.error("Could not install tool windows popup, API method " + methodName +
						" called via reflection threw exception. IDE version " +
						ApplicationInfo.getInstance()
								.getFullVersion(), e);
			}
		} else {
			LOGGER.error(
					"Could not install tool windows popup, expected API method not available in this IDE version. "
							+
							ApplicationInfo.getInstance()
									.getFullVersion());
		}
	}

	/**
	 * Calls ExperimentalUI#isNewUI via reflection. Returns false if the method is not available (legacy UI).
	 *
	 * @return True if running in Intellij new UI.
	 */
	public static boolean isNewUI() {
		try {
			// Looked up by name so the code also runs on builds without this class;
			// ClassNotFoundException is then treated as legacy UI.
			Class<?> experimentalUI = Class.forName("com.intellij.ui.ExperimentalUI");
			Optional<Method> isNewUIMethod = getStaticMethod(experimentalUI, "isNewUI");
			if (!isNewUIMethod.isPresent()) {
				return false;
			}
			return (boolean) isNewUIMethod.get()
					.invoke(null);
		} catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException e) {
			LOGGER.error(
					"Could not call ExperimentalUI.isNewUI, expected API method not available in this IDE version. " +
							ApplicationInfo.getInstance()
									.getFullVersion());
			return false;
		}
	}

	/**
	 * Returns new UI's findings line width if running in new UI, defaults to 2( classic UI).
	 */
	public static int getFindingsLineWidth() {
		// Versions are matched by substring of the full version string, so any version text
		// containing "2021" takes the first branch.
		if (isNewUI()) {
			if (ApplicationInfo.getInstance()
					.getFullVersion()
					.contains("2021")) {
				return 5;
			}
			return 4;
		}
		return 2;
	}

	/**
	 * Returns the offset of the gutter.
	 */
	public static int getGutterOffset(Editor editor) {
		// Assumes every editor passed in is an EditorEx; any other editor fails this cast.
		EditorGutterComponentEx gutter = ((EditorEx) editor).getGutterComponentEx();
		// In the new UI, years are checked newest first; a new-UI build matching none of them
		// falls through to the classic offset. Example: an area offset of 30 gives 29 on 2023, 27
		// on 2022, 26 on 2021 and 31 otherwise.
		if (isNewUI()) {
			if (ApplicationInfo.getInstance()
					.getFullVersion()
					.contains("2023")) {
				return gutter.getLineMarkerFreePaintersAreaOffset() - 1;
			} else if (ApplicationInfo.getInstance()
					.getFullVersion()
					.contains("2022")) {
				return gutter.getLineMarkerFreePaintersAreaOffset() - 3;
			} else if (ApplicationInfo.getInstance()
					.getFullVersion()
					.contains("2021")) {
				return gutter.getLineMarkerFreePaintersAreaOffset() - 4;
			}
		}
		return gutter.getLineMarkerFreePaintersAreaOffset() + 1;
	}

	/**
	 * Returns the right X coordinate of a finding marker on the gutter side.
	 */
	public static int getRightFindingMarkerOffsetForNewUI(Editor editor, int findingsLineWidth) {
		// Spans two line widths past the gutter offset, one pixel further on 2022 builds. Example:
		// offset 29 and width 4 give 29 + 8 + 1 = 38.
		if (ApplicationInfo.getInstance()
				.getFullVersion()
				.contains("2022")) {
			return getGutterOffset(editor) + 2 * findingsLineWidth + 2;
		}
		return getGutterOffset(editor) + 2 * findingsLineWidth + 1;
	}

	/**
	 * Returns the left X coordinate of a finding marker on the gutter side.
	 */
	public static int getLeftFindingMarkerOffsetForNewUI(Editor editor) {
		// Example: a gutter offset of 26 gives 24 on 2021 builds and 25 otherwise.
		if (ApplicationInfo.getInstance()
				.getFullVersion()
				.contains("2021")) {
			return getGutterOffset(editor) - 2;
		}
		return getGutterOffset(editor) - 1;
	}

	/**
	 * Returns the Y coordinate of the finding renderer from where PaintPolygon starts.
	 */
	public static int getStartY(Editor editor, int line) {
		// For a 1-based line, line - 1 is its logical index, so this and getEndY bracket exactly
		// that line; in the 2022/2023 new UI both ends are inset by one pixel.
		if (isNewUI()) {
			String version = ApplicationInfo.getInstance()
					.getFullVersion();
			if (version.contains("2023") || version.contains("2022")) {
				return EditorUtils.logicalLineToY(editor, line - 1) + 1;
			}
		}
		return EditorUtils.logicalLineToY(editor, line - 1);
	}

	/**
	 * Returns the Y coordinate till where finding renderer's PaintPolygon painted.
	 */
	public static int getEndY(Editor editor, int line) {
		if (isNewUI()) {
			String version = ApplicationInfo.getInstance()
					.getFullVersion();
			if (version.contains("2023") || version.contains("2022")) {
				return EditorUtils.logicalLineToY(editor, line) - 1;
			}
		}
		return EditorUtils.logicalLineToY(editor, line);
	}

	private static Optional<Method> getStaticMethod(Class<?> implementingClass, String name,
													Class<?>... parameterTypes) {
		try {
			// Finds only methods declared on this class itself, not inherited ones; a missing
			// method yields empty rather than an exception.
			return Optional.of(implementingClass.getDeclaredMethod(name, parameterTypes));
		} catch (NoSuchMethodException e) {
			return Optional.empty();
		}
	}

}

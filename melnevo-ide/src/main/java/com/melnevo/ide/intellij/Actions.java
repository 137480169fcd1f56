package com.melnevo.ide.intellij;

/** String constants for all actions, required for consistent invocation from code. */
public class Actions {
	/** Constants for action groups used to fetch findings. */
	public static class Groups {
		/**
		 * Allows to fetch new findings for the selected resources, for example in the editor popup
		 * menu or the status bar.
		 */
		public static final String FINDINGS_FETCHING = "com.melnevo.ide.intellij.actionGroups.findingsFetching";

		/**
		 * Moves all actions relevant to a single editor into the same sub-menu.
		 */
		public static final String EDITOR_FINDINGS = "com.melnevo.ide.intellij.actionGroups.editorFindings";

		/**
		 * Moves the interesting actions for the findings tool window into a context menu popup.
		 */
		public static final String MELNEVO_RESULTS = "com.melnevo.ide.intellij.actionGroups.melnevoResults";

		/**
		 * Allows to update the findings for the currently opened project from Melnevo. Intended for the status bar popup
		 * menu.
		 */
		public static final String STATUS_BAR_FINDINGS = "com.melnevo.ide.intellij.actionGroups.statusBarFindings";
	}

	/** Constants for action places where actions should be displayed. */
	public static class Places {
		/**
		 * Place strings for the editor gutter. The popup place is the toolbar value prefixed with
		 * "popup@", so rename both together.
		 */
		public static final String EDITOR_GUTTER_TOOLBAR = "EditorGutter";
		public static final String EDITOR_GUTTER_POPUP = "popup@EditorGutter";

		/**
		 * Same rule as the gutter places: the toolbar and popup places differ only by the "popup@"
		 * prefix.
		 */
		public static final String FINDINGS_TOOL_WINDOW_TOOLBAR = "FindingsToolWindow";
		public static final String FINDINGS_TOOL_WINDOW_POPUP = "popup@FindingsToolWindow";
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.ide.CommonActionsManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ide;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/** Creates the common actions, such as expand all. */
public class CommonActionsManager {

	private static final CommonActionsManager INSTANCE = new CommonActionsManager();

	/** The manager. */
	public static CommonActionsManager getInstance() {
		return INSTANCE;
	}

	/** An "Expand All" action for the expander. */
	public @NotNull AnAction createExpandAllAction(@NotNull TreeExpander expander, @NotNull JComponent component) {
		return new DumbAwareAction("Expand All", "Expand all nodes", AllIcons.Actions.Expandall) {
			@Override
			public void update(@NotNull AnActionEvent e) {
				e.getPresentation().setEnabled(expander.canExpand());
			}

			@Override
			public void actionPerformed(@NotNull AnActionEvent e) {
				expander.expandAll();
			}
		};
	}

	/** A "Collapse All" action for the expander. */
	public @NotNull AnAction createCollapseAllAction(@NotNull TreeExpander expander, @NotNull JComponent component) {
		return new DumbAwareAction("Collapse All", "Collapse all nodes", AllIcons.Actions.Collapseall) {
			@Override
			public void update(@NotNull AnActionEvent e) {
				e.getPresentation().setEnabled(expander.canCollapse());
			}

			@Override
			public void actionPerformed(@NotNull AnActionEvent e) {
				expander.collapseAll();
			}
		};
	}
}

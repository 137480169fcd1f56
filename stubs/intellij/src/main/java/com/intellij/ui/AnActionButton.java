/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.AnActionButton, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/** An action of a {@link ToolbarDecorator} toolbar. */
public class AnActionButton extends AnAction {

	private final AnActionButtonRunnable runnable;

	/** Creates a button that runs the runnable. */
	public AnActionButton(String text, Icon icon, @NotNull AnActionButtonRunnable runnable) {
		super(text, text, icon);
		this.runnable = runnable;
	}

	@Override
	public void actionPerformed(@NotNull AnActionEvent e) {
		runnable.run(this);
	}
}

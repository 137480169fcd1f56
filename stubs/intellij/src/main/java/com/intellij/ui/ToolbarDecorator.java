/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.ToolbarDecorator, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import com.intellij.ui.components.JBScrollPane;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Puts a list in a scroll pane under a toolbar with add and remove buttons. */
public class ToolbarDecorator {

	private final JComponent component;
	private @Nullable AnActionButtonRunnable addAction;
	private @Nullable AnActionButtonRunnable removeAction;

	private ToolbarDecorator(JComponent component) {
		this.component = component;
	}

	/** A decorator for the list or table. */
	public static @NotNull ToolbarDecorator createDecorator(@NotNull JComponent component) {
		return new ToolbarDecorator(component);
	}

	/** Leaves out the up/down buttons (the stand-in has none). */
	public @NotNull ToolbarDecorator disableUpDownActions() {
		return this;
	}

	/** Sets what the add button does. */
	public @NotNull ToolbarDecorator setAddAction(@NotNull AnActionButtonRunnable action) {
		this.addAction = action;
		return this;
	}

	/** Sets what the remove button does. */
	public @NotNull ToolbarDecorator setRemoveAction(@NotNull AnActionButtonRunnable action) {
		this.removeAction = action;
		return this;
	}

	/** Builds the panel. */
	public @NotNull JPanel createPanel() {
		JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
		addButton(toolbar, "+", "Add", addAction);
		addButton(toolbar, "\u2212", "Remove", removeAction);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(toolbar, BorderLayout.NORTH);
		panel.add(new JBScrollPane(component), BorderLayout.CENTER);
		return panel;
	}

	private static void addButton(JPanel toolbar, String text, String name, @Nullable AnActionButtonRunnable runnable) {
		if (runnable == null) {
			return;
		}
		AnActionButton actionButton = new AnActionButton(name, null, runnable);
		JButton button = new JButton(text);
		button.setToolTipText(name);
		button.addActionListener(e -> runnable.run(actionButton));
		toolbar.add(button);
	}
}

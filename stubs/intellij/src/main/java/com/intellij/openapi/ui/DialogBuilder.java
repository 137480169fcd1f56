/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.ui.DialogBuilder, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Builds a simple modal dialog with north and center panels and OK/Cancel buttons. */
public class DialogBuilder {

	private @Nullable String title;
	private @Nullable JComponent northPanel;
	private @Nullable JComponent centerPanel;
	private @Nullable JComponent preferredFocusComponent;
	private final List<String> buttons = new ArrayList<>();

	private static volatile @Nullable ToIntFunction<JComponent> automaticAnswer;

	/**
	 * Stand-in only: answers every dialog with the function instead of showing it (it gets the center panel, may
	 * fill it in, and returns {@link Messages#OK} or {@link Messages#CANCEL}); null shows the dialogs again.
	 */
	public static void setAutomaticAnswer(@Nullable ToIntFunction<JComponent> answer) {
		automaticAnswer = answer;
	}

	/** Sets the title. */
	public void setTitle(@Nullable String title) {
		this.title = title;
	}

	/** Sets the north panel. */
	public @NotNull DialogBuilder setNorthPanel(@NotNull JComponent northPanel) {
		this.northPanel = northPanel;
		return this;
	}

	/** Sets the center panel. */
	public @NotNull DialogBuilder setCenterPanel(@NotNull JComponent centerPanel) {
		this.centerPanel = centerPanel;
		return this;
	}

	/** Sets the component focused first. */
	public void setPreferredFocusComponent(@Nullable JComponent component) {
		this.preferredFocusComponent = component;
	}

	/** Adds an OK button. */
	public void addOkAction() {
		buttons.add("OK");
	}

	/** Adds a Cancel button. */
	public void addCancelAction() {
		buttons.add("Cancel");
	}

	/** Shows the dialog; returns {@link Messages#OK} or {@link Messages#CANCEL}. */
	public int show() {
		ToIntFunction<JComponent> answer = automaticAnswer;
		if (answer != null) {
			return answer.applyAsInt(centerPanel == null ? new JPanel() : centerPanel);
		}
		JPanel panel = new JPanel(new java.awt.BorderLayout(0, 5));
		if (northPanel != null) {
			panel.add(northPanel, java.awt.BorderLayout.NORTH);
		}
		if (centerPanel != null) {
			panel.add(centerPanel, java.awt.BorderLayout.CENTER);
		}
		if (preferredFocusComponent != null) {
			JComponent focus = preferredFocusComponent;
			SwingUtilities.invokeLater(focus::requestFocusInWindow);
		}
		Object[] options = buttons.isEmpty() ? new Object[] { "OK", "Cancel" } : buttons.toArray();
		int choice = JOptionPane.showOptionDialog(null, panel, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		return choice >= 0 && "OK".equals(options[choice]) ? Messages.OK : Messages.CANCEL;
	}
}

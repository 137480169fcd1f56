/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.components.JBList, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import java.awt.Graphics;

import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

/** A list that shows a text when empty and can paint busy. */
public class JBList<E> extends JList<E> {

	private static final long serialVersionUID = 1L;

	private final StatusText emptyText = new StatusText(this);
	private boolean paintBusy;

	/** The text shown when empty. */
	public @NotNull StatusText getEmptyText() {
		return emptyText;
	}

	/** Sets the text shown when empty. */
	public void setEmptyText(@NotNull String text) {
		emptyText.setText(text);
	}

	/** Whether a busy state is shown. */
	public void setPaintBusy(boolean paintBusy) {
		this.paintBusy = paintBusy;
		repaint();
	}

	/** Whether busy. */
	public boolean isPaintBusy() {
		return paintBusy;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (getModel().getSize() == 0) {
			emptyText.paint(g);
		}
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.DoubleClickListener, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/** Reacts to double clicks with the left button. */
public abstract class DoubleClickListener extends MouseAdapter {

	/** Handles a double click; returns whether handled (then the event is consumed). */
	protected abstract boolean onDoubleClick(@NotNull MouseEvent event);

	/** Installs the listener on a component. */
	public void installOn(@NotNull Component c) {
		c.addMouseListener(this);
	}

	/** Removes the listener from a component. */
	public void uninstall(@NotNull Component c) {
		c.removeMouseListener(this);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && onDoubleClick(e)) {
			e.consume();
		}
	}
}

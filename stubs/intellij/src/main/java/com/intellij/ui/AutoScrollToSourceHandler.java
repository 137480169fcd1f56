/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.AutoScrollToSourceHandler, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.pom.Navigatable;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/** Navigates to the source of a selected element on single click when the mode is on. */
public abstract class AutoScrollToSourceHandler {

	private static final DataKey<Navigatable> NAVIGATABLE = DataKey.create("Navigatable");

	/** Installs the handler on a tree or table. */
	public void install(@NotNull JComponent component) {
		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(e) && isAutoScrollMode()) {
					scrollToSource(component);
				}
			}
		});
	}

	/** Navigates to the navigatable of the component's data context, if any. */
	protected void scrollToSource(@NotNull Component component) {
		Navigatable navigatable = DataManager.getInstance().getDataContext(component).getData(NAVIGATABLE);
		if (navigatable != null && navigatable.canNavigate()) {
			navigatable.navigate(false);
		}
	}

	/** Whether the mode is on. */
	protected abstract boolean isAutoScrollMode();

	/** Sets the mode. */
	protected abstract void setAutoScrollMode(boolean state);
}

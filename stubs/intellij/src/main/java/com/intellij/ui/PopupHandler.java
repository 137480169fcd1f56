/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.PopupHandler, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.jetbrains.annotations.NotNull;

/** Shows a popup menu on right click. */
public abstract class PopupHandler extends MouseAdapter {

	/** Shows the popup. */
	public abstract void invokePopup(Component comp, int x, int y);

	@Override
	public void mousePressed(MouseEvent e) {
		handle(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		handle(e);
	}

	private void handle(MouseEvent e) {
		if (e.isPopupTrigger() && !e.isConsumed()) {
			invokePopup(e.getComponent(), e.getX(), e.getY());
			e.consume();
		}
	}

	/** Installs a popup of the registered group on the component. */
	public static @NotNull PopupHandler installPopupMenu(@NotNull Component component, @NotNull String groupId,
			@NotNull String place) {
		PopupHandler handler = new PopupHandler() {
			@Override
			public void invokePopup(Component comp, int x, int y) {
				AnAction group = ActionManager.getInstance().getAction(groupId);
				if (group instanceof ActionGroup actionGroup) {
					ActionManager.getInstance().createActionPopupMenu(place, actionGroup).getComponent().show(comp, x, y);
				}
			}
		};
		component.addMouseListener(handler);
		return handler;
	}
}

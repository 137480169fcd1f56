/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.LightweightHint, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import java.awt.Component;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.Popup;
import javax.swing.PopupFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A hint showing a component in a popup. */
public class LightweightHint {

	private final JComponent component;
	private @Nullable Popup popup;

	/** Creates a hint of the component. */
	public LightweightHint(@NotNull JComponent component) {
		this.component = Objects.requireNonNull(component);
	}

	/** The component. */
	public @NotNull JComponent getComponent() {
		return component;
	}

	/** Shows the hint at a point relative to the owner. */
	public void show(@NotNull Component owner, int x, int y) {
		hide();
		if (!owner.isShowing()) {
			return;
		}
		java.awt.Point screen = owner.getLocationOnScreen();
		popup = PopupFactory.getSharedInstance().getPopup(owner, component, screen.x + x, screen.y + y);
		popup.show();
	}

	/** Hides the hint. */
	public void hide() {
		if (popup != null) {
			popup.hide();
			popup = null;
		}
	}

	/** Whether shown. */
	public boolean isVisible() {
		return popup != null;
	}
}

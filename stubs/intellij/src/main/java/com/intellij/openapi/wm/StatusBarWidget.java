/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.wm.StatusBarWidget, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.util.Consumer;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A widget of the status bar. */
public interface StatusBarWidget extends Disposable {

	/** The widget id. */
	@NotNull
	String ID();

	/** How the widget is shown. */
	default @Nullable WidgetPresentation getPresentation() {
		return null;
	}

	@Override
	default void dispose() {
	}

	/** Tooltip and click handling of a widget. */
	interface WidgetPresentation {

		/** The tooltip. */
		@Nullable
		String getTooltipText();

		/** What a click does, if anything. */
		default @Nullable Consumer<MouseEvent> getClickConsumer() {
			return null;
		}
	}

	/** A widget shown as an icon. */
	interface IconPresentation extends WidgetPresentation {

		/** The icon. */
		@Nullable
		Icon getIcon();
	}
}

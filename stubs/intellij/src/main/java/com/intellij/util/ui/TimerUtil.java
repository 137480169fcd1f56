/*
 * Stand-in for the IntelliJ Platform class com.intellij.util.ui.TimerUtil, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.util.ui;

import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

/** Creates Swing timers. */
public class TimerUtil {

	/** A repeating timer with a name (the name is not kept by the stand-in). */
	public static @NotNull Timer createNamedTimer(@NotNull String name, int delay, @NotNull ActionListener listener) {
		return new Timer(delay, listener);
	}
}

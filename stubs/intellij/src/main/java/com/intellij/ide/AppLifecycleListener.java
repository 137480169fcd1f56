/*
 * Stand-in for the IntelliJ Platform class com.intellij.ide.AppLifecycleListener, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ide;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Sees the application start. */
public interface AppLifecycleListener {

	/** The first frame was created. */
	default void appFrameCreated(@NotNull List<String> commandLineArgs) {
	}
}

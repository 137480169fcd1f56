/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.wm.StatusBar, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.wm;

/** The status bar of a frame. */
public interface StatusBar {
}

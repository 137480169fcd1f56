/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.project.DumbAware, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.project;

/** Marks something that may run while indices are built. */
public interface DumbAware {
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.wm.IdeFocusManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import org.jetbrains.annotations.Nullable;

/** Knows the focused component. */
public class IdeFocusManager {

	private static final IdeFocusManager INSTANCE = new IdeFocusManager();

	/** The focus manager of a project. */
	public static IdeFocusManager getInstance(@Nullable Project project) {
		return INSTANCE;
	}

	private static volatile @Nullable Component hostFocusOwner;

	/**
	 * Stand-in only: the host tells which component the user works in (a virtual display has no window manager
	 * that would give a window the keyboard focus); null falls back to the keyboard focus.
	 */
	public static void setHostFocusOwner(@Nullable Component component) {
		hostFocusOwner = component;
	}

	/** The focused component, if any. */
	public @Nullable Component getFocusOwner() {
		Component owner = hostFocusOwner;
		return owner != null ? owner : KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	}
}

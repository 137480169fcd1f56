package com.melnevo.ide.intellij.findings.utils;

import com.intellij.openapi.components.ComponentManager;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Null counts as disposed, so one check covers a missing or closed component manager.
 */
public class DisposableUtils {

	/** Returns true if a {@link ComponentManager} is either null or got disposed. */
	public static boolean isDisposed(@Nullable ComponentManager componentManager) {
		return componentManager == null || componentManager.isDisposed();
	}
}

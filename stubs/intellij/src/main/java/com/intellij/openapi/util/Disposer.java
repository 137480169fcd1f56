/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.util.Disposer, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** Keeps the parent/child tree of disposables; disposing a parent disposes its children first. */
public final class Disposer {

	private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();

	private Disposer() {
	}

	/** Registers a child under a parent. */
	public static synchronized void register(@NotNull Disposable parent, @NotNull Disposable child) {
		CHILDREN.computeIfAbsent(Objects.requireNonNull(parent), p -> new ArrayList<>()).add(Objects.requireNonNull(child));
	}

	/** Disposes the children (last registered first), then the disposable itself. */
	public static void dispose(@NotNull Disposable disposable) {
		List<Disposable> children;
		synchronized (Disposer.class) {
			children = CHILDREN.remove(disposable);
			CHILDREN.values().forEach(list -> list.remove(disposable));
		}
		if (children != null) {
			for (int i = children.size() - 1; i >= 0; i--) {
				dispose(children.get(i));
			}
		}
		disposable.dispose();
	}
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.actionSystem.Separator, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.Nullable;

/** A divider between actions; may carry a heading. */
public final class Separator extends AnAction {

	private static final Separator INSTANCE = new Separator(null);

	private Separator(@Nullable String text) {
		super(text);
	}

	/** The plain separator. */
	public static Separator getInstance() {
		return INSTANCE;
	}

	/** A separator with a heading. */
	public static Separator create(@Nullable String text) {
		return text == null ? INSTANCE : new Separator(text);
	}

	/** Separators do nothing. */
	@Override
	public void actionPerformed(AnActionEvent e) {
	}
}

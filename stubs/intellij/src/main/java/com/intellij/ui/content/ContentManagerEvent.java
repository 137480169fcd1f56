/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.content.ContentManagerEvent, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.content;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

/** A tab was added, removed or selected. */
public class ContentManagerEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient Content content;
	private boolean consumed;

	/** Creates the event. */
	public ContentManagerEvent(@NotNull Object source, @NotNull Content content) {
		super(source);
		this.content = content;
	}

	/** The tab. */
	public @NotNull Content getContent() {
		return content;
	}

	/** Vetoes a removal asked for in contentRemoveQuery. */
	public void consume() {
		consumed = true;
	}

	/** Whether vetoed. */
	public boolean isConsumed() {
		return consumed;
	}
}

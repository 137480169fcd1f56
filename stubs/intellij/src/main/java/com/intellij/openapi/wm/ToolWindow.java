/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.wm.ToolWindow, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A tool window. */
public interface ToolWindow {

	/** The id. */
	@NotNull
	String getId();

	/** The title. */
	@Nullable
	String getTitle();

	/** The component holding the tabs. */
	@NotNull
	JComponent getComponent();

	/** The tabs. */
	@NotNull
	ContentManager getContentManager();

	/** Whether available (its stripe button shown). */
	boolean isAvailable();

	/** Makes it available or not, then runs the runnable. */
	void setAvailable(boolean available, @Nullable Runnable runnable);

	/** Shows it, then runs the runnable. */
	void show(@Nullable Runnable runnable);

	/** Shows and focuses it, then runs the runnable. */
	void activate(@Nullable Runnable runnable);

	/** Whether it hides when it loses focus. */
	void setAutoHide(boolean autoHide);

	/** Sets the extra actions of the gear menu. */
	void setAdditionalGearActions(@Nullable ActionGroup additionalGearActions);

	/** The parent disposable of what lives as long as the tool window. */
	@NotNull
	Disposable getDisposable();
}

/*
 * Stand-in for the IntelliJ Platform class com.intellij.openapi.wm.ToolWindowManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.ui.content.ContentManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tool windows of a project. The platform creates them from plugin.xml; the stand-in creates
 * them with {@link #registerToolWindow(String, ToolWindowFactory)}, which runs the factory at once.
 */
public class ToolWindowManager {

	private static final Map<Project, ToolWindowManager> INSTANCES = new WeakHashMap<>();

	private final Project project;
	private final Map<String, ToolWindow> toolWindows = new LinkedHashMap<>();

	private ToolWindowManager(Project project) {
		this.project = project;
	}

	/** The manager of a project. */
	public static synchronized @NotNull ToolWindowManager getInstance(@NotNull Project project) {
		return INSTANCES.computeIfAbsent(Objects.requireNonNull(project), ToolWindowManager::new);
	}

	/** Creates a tool window and fills it by the factory. */
	public synchronized @NotNull ToolWindow registerToolWindow(@NotNull String id, @NotNull ToolWindowFactory factory) {
		SimpleToolWindow toolWindow = new SimpleToolWindow(id);
		toolWindows.put(id, toolWindow);
		factory.createToolWindowContent(project, toolWindow);
		return toolWindow;
	}

	/** The tool window of the id, or null. */
	public synchronized @Nullable ToolWindow getToolWindow(@Nullable String id) {
		return toolWindows.get(id);
	}

	/** The ids of all tool windows. */
	public synchronized String @NotNull [] getToolWindowIds() {
		return toolWindows.keySet().toArray(new String[0]);
	}

	/** A tool window showing its tabs. */
	private static final class SimpleToolWindow implements ToolWindow {

		private final String id;
		private final ContentManager contentManager = new ContentManager();
		private final Disposable disposable = () -> {
		};
		private boolean available = true;
		private boolean visible;
		private @Nullable ActionGroup gearActions;

		private SimpleToolWindow(String id) {
			this.id = id;
		}

		@Override
		public @NotNull String getId() {
			return id;
		}

		@Override
		public @Nullable String getTitle() {
			return id;
		}

		@Override
		public @NotNull JComponent getComponent() {
			return contentManager.getComponent();
		}

		@Override
		public @NotNull ContentManager getContentManager() {
			return contentManager;
		}

		@Override
		public boolean isAvailable() {
			return available;
		}

		@Override
		public void setAvailable(boolean available, @Nullable Runnable runnable) {
			this.available = available;
			if (runnable != null) {
				runnable.run();
			}
		}

		@Override
		public void show(@Nullable Runnable runnable) {
			visible = true;
			if (runnable != null) {
				runnable.run();
			}
		}

		@Override
		public void activate(@Nullable Runnable runnable) {
			show(runnable);
		}

		@Override
		public void setAutoHide(boolean autoHide) {
		}

		@Override
		public void setAdditionalGearActions(@Nullable ActionGroup additionalGearActions) {
			this.gearActions = additionalGearActions;
		}

		@Override
		public @NotNull Disposable getDisposable() {
			return disposable;
		}

		@Override
		public String toString() {
			return "ToolWindow " + id + (visible ? " (shown)" : "") + (gearActions != null ? " with gear actions" : "");
		}
	}
}

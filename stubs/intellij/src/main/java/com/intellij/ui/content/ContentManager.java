/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.content.ContentManager, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui.content;

import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The tabs of a tool window, shown in a {@link JTabbedPane}. */
public class ContentManager {

	private final List<Content> contents = new CopyOnWriteArrayList<>();
	private final List<ContentManagerListener> listeners = new CopyOnWriteArrayList<>();
	private final JTabbedPane tabs = new JTabbedPane();

	/** The component showing the tabs. */
	public @NotNull JComponent getComponent() {
		return tabs;
	}

	/** Adds a tab. */
	public void addContent(@NotNull Content content) {
		contents.add(Objects.requireNonNull(content));
		tabs.addTab(content.getDisplayName(), content.getComponent());
		ContentManagerEvent event = new ContentManagerEvent(this, content);
		listeners.forEach(listener -> listener.contentAdded(event));
	}

	/** Removes a tab unless a listener vetoes it; returns whether removed. */
	public boolean removeContent(@NotNull Content content, boolean dispose) {
		ContentManagerEvent query = new ContentManagerEvent(this, content);
		listeners.forEach(listener -> listener.contentRemoveQuery(query));
		if (query.isConsumed() || !contents.remove(content)) {
			return false;
		}
		tabs.remove(content.getComponent());
		ContentManagerEvent event = new ContentManagerEvent(this, content);
		listeners.forEach(listener -> listener.contentRemoved(event));
		if (dispose) {
			Disposer.dispose(content);
		}
		return true;
	}

	/** The tabs. */
	public Content @NotNull [] getContents() {
		return contents.toArray(new Content[0]);
	}

	/** The tab showing the component. */
	public @Nullable Content getContent(@NotNull JComponent component) {
		return contents.stream().filter(content -> content.getComponent() == component).findFirst().orElse(null);
	}

	/** The factory for new tabs. */
	public @NotNull ContentFactory getFactory() {
		return ContentFactory.getInstance();
	}

	/** Selects a tab. */
	public void setSelectedContent(@NotNull Content content) {
		if (contents.contains(content)) {
			tabs.setSelectedComponent(content.getComponent());
			ContentManagerEvent event = new ContentManagerEvent(this, content);
			listeners.forEach(listener -> listener.selectionChanged(event));
		}
	}

	/** Adds a listener. */
	public void addContentManagerListener(@NotNull ContentManagerListener listener) {
		listeners.add(Objects.requireNonNull(listener));
	}

	/** Removes a listener. */
	public void removeContentManagerListener(@NotNull ContentManagerListener listener) {
		listeners.remove(listener);
	}
}

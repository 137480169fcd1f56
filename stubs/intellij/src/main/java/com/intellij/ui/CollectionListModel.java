/*
 * Stand-in for the IntelliJ Platform class com.intellij.ui.CollectionListModel, written from the plugin's calls
 * (only the members the plugin uses; not the platform's code).
 */
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

import org.jetbrains.annotations.NotNull;

/** A list model over a list. */
public class CollectionListModel<T> extends AbstractListModel<T> {

	private static final long serialVersionUID = 1L;

	private final List<T> items = new ArrayList<>();

	@Override
	public int getSize() {
		return items.size();
	}

	@Override
	public T getElementAt(int index) {
		return items.get(index);
	}

	/** Adds an item at the end. */
	public void add(T element) {
		items.add(element);
		fireIntervalAdded(this, items.size() - 1, items.size() - 1);
	}

	/** Replaces the item at the index. */
	public void setElementAt(@NotNull T item, int index) {
		items.set(index, item);
		fireContentsChanged(this, index, index);
	}

	/** Removes the item at the index. */
	public T remove(int index) {
		T removed = items.remove(index);
		fireIntervalRemoved(this, index, index);
		return removed;
	}

	/** Removes the item. */
	public void remove(@NotNull T item) {
		int index = items.indexOf(item);
		if (index >= 0) {
			remove(index);
		}
	}

	/** Removes all items. */
	public void removeAll() {
		int size = items.size();
		items.clear();
		if (size > 0) {
			fireIntervalRemoved(this, 0, size - 1);
		}
	}

	/** Tells listeners the item changed. */
	public void contentsChanged(@NotNull T element) {
		int index = items.indexOf(element);
		if (index >= 0) {
			fireContentsChanged(this, index, index);
		}
	}

	/** Whether empty. */
	public boolean isEmpty() {
		return items.isEmpty();
	}

	/** A copy of the items. */
	public @NotNull List<T> getItems() {
		return List.copyOf(items);
	}
}

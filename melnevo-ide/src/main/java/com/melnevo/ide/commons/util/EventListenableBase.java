package com.melnevo.ide.commons.util;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Base class for an {@link IEventListenable} that keeps its listeners in registration order. Listeners may be added
 * and removed from any thread, also while listeners are being notified.
 *
 * @param <L> the type of the listeners.
 */
public abstract class EventListenableBase<L> implements IEventListenable<L> {

	/** Iteration works on a snapshot, so notifying never blocks or fails because of concurrent registrations. */
	private final List<L> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void addListener(L listener) {
		listeners.add(Objects.requireNonNull(listener));
	}

	@Override
	public void removeListener(L listener) {
		listeners.remove(listener);
	}

	/** Calls the given consumer for each registered listener, in registration order, on the calling thread. */
	protected void notifyListeners(Consumer<L> notification) {
		listeners.forEach(notification);
	}
}

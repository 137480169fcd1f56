package com.melnevo.ide.commons.util;

/**
 * Something that informs registered listeners about events.
 *
 * @param <L> the type of the listeners.
 */
public interface IEventListenable<L> {

	/** Registers the given listener; it is informed about all events from now on. */
	void addListener(L listener);

	/** Unregisters the given listener; nothing happens if it is not registered. */
	void removeListener(L listener);
}

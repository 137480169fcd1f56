// Stand-in for the maker's library class org.solmerio.lib.commons.collections.UnmodifiableCollection (not served by
// any registry): only the members this project calls.
package org.solmerio.lib.commons.collections;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/** A read-only view of a collection; every modifying method throws {@link UnsupportedOperationException}. */
public class UnmodifiableCollection<E> extends AbstractCollection<E> {

	/** The read-only view that all methods delegate to. */
	private final Collection<E> view;

	/** Wraps the given collection without copying it. */
	public UnmodifiableCollection(Collection<? extends E> collection) {
		this.view = Collections.unmodifiableCollection(collection);
	}

	@Override
	public int size() {
		return view.size();
	}

	@Override
	public Iterator<E> iterator() {
		return view.iterator();
	}
}

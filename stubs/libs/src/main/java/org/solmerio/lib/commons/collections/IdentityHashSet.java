// Stand-in for the maker's library class org.solmerio.lib.commons.collections.IdentityHashSet (not served by any
// registry): only the members this project calls.
package org.solmerio.lib.commons.collections;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/** A set comparing its elements by identity ({@code ==}) instead of {@code equals}. */
public class IdentityHashSet<E> extends AbstractSet<E> {

	/** The underlying identity set. */
	private final Set<E> elements = Collections.newSetFromMap(new IdentityHashMap<>());

	@Override
	public boolean add(E element) {
		return elements.add(element);
	}

	@Override
	public boolean contains(Object element) {
		return elements.contains(element);
	}

	@Override
	public boolean remove(Object element) {
		return elements.remove(element);
	}

	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}
}

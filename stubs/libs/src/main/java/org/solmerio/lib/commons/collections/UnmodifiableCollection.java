// Stand-in for the maker's library class org.solmerio.lib.commons.collections.UnmodifiableCollection (not served by
// any registry): only the members this project calls.
package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/** A read-only view of a collection; every modifying method throws {@link UnsupportedOperationException}. */
public class UnmodifiableCollection<E> implements Collection<E> {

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
	public boolean isEmpty() {
		return view.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return view.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		return view.iterator();
	}

	@Override
	public Object[] toArray() {
		return view.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return view.toArray(a);
	}

	@Override
	public boolean add(E e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return view.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean equals(Object other) {
		return other == this || view.equals(other);
	}

	@Override
	public int hashCode() {
		return view.hashCode();
	}

	@Override
	public String toString() {
		return view.toString();
	}
}

// Stand-in for the maker's library class org.solmerio.lib.commons.collections.UnmodifiableList (not served by any
// registry): only the members this project calls.
package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/** A read-only view of a list; every modifying method throws {@link UnsupportedOperationException}. */
public class UnmodifiableList<E> extends UnmodifiableCollection<E> implements List<E> {

	/** The read-only view that the list methods delegate to. */
	private final List<E> list;

	/** Wraps the given list without copying it. */
	public UnmodifiableList(List<? extends E> list) {
		super(list);
		this.list = Collections.unmodifiableList(list);
	}

	@Override
	public E get(int index) {
		return list.get(index);
	}

	@Override
	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	@Override
	public ListIterator<E> listIterator() {
		return list.listIterator();
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		return list.listIterator(index);
	}

	@Override
	public List<E> subList(int fromIndex, int toIndex) {
		return list.subList(fromIndex, toIndex);
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public E set(int index, E element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(int index, E element) {
		throw new UnsupportedOperationException();
	}

	@Override
	public E remove(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean equals(Object other) {
		return other == this || list.equals(other);
	}

	@Override
	public int hashCode() {
		return list.hashCode();
	}
}

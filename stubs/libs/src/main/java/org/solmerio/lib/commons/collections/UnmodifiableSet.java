// Stand-in for the maker's library class org.solmerio.lib.commons.collections.UnmodifiableSet (not served by any
// registry): only the members this project calls.
package org.solmerio.lib.commons.collections;

import java.util.Collections;
import java.util.Set;

/** A read-only view of a set; every modifying method throws {@link UnsupportedOperationException}. */
public class UnmodifiableSet<E> extends UnmodifiableCollection<E> implements Set<E> {

	/** The read-only view used for set equality. */
	private final Set<E> set;

	/** Wraps the given set without copying it. */
	public UnmodifiableSet(Set<? extends E> set) {
		super(set);
		this.set = Collections.unmodifiableSet(set);
	}

	@Override
	public boolean equals(Object other) {
		return other == this || set.equals(other);
	}

	@Override
	public int hashCode() {
		return set.hashCode();
	}
}

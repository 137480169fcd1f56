// Stand-in for the maker's library class org.solmerio.lib.commons.collections.CollectionUtils (not served by any
// registry): only the members this project calls.
package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Helpers for collections. */
public class CollectionUtils {

	/** Returns a read-only view of the given collection. */
	public static <T> UnmodifiableCollection<T> asUnmodifiable(Collection<T> collection) {
		return new UnmodifiableCollection<>(collection);
	}

	/** Returns a read-only view of the given list. */
	public static <T> UnmodifiableList<T> asUnmodifiable(List<T> list) {
		return new UnmodifiableList<>(list);
	}

	/** Returns a read-only view of the given set. */
	public static <T> UnmodifiableSet<T> asUnmodifiable(Set<T> set) {
		return new UnmodifiableSet<>(set);
	}

	/** Returns a read-only view of the given map. */
	public static <K, V> UnmodifiableMap<K, V> asUnmodifiable(Map<K, V> map) {
		return new UnmodifiableMap<>(map);
	}
}

// Stand-in for the maker's library class org.solmerio.lib.commons.collections.CollectionMap (not served by any
// registry): only the members this project calls.
package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map from keys to collections of values, keeping the insertion order of the keys.
 *
 * @param <K> key type
 * @param <V> value type
 * @param <C> type of the collection holding the values of one key
 */
public abstract class CollectionMap<K, V, C extends Collection<V>> {

	/** The underlying map. */
	private final Map<K, C> map = new LinkedHashMap<>();

	/** Creates the empty collection for a new key. */
	protected abstract C createNewCollection();

	/** Adds a value to the collection of the given key, creating the collection if needed. */
	public void add(K key, V value) {
		map.computeIfAbsent(key, k -> createNewCollection()).add(value);
	}

	/** Adds all values to the collection of the given key, creating the collection if needed. */
	public void addAll(K key, Collection<? extends V> values) {
		map.computeIfAbsent(key, k -> createNewCollection()).addAll(values);
	}

	/** Returns the entries of the underlying map. */
	public Set<Map.Entry<K, C>> entrySet() {
		return map.entrySet();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CollectionMap<?, ?, ?> that && map.equals(that.map);
	}

	@Override
	public int hashCode() {
		return map.hashCode();
	}

	@Override
	public String toString() {
		return map.toString();
	}
}

// Stand-in for the maker's library class org.solmerio.lib.commons.collections.UnmodifiableMap (not served by any
// registry): only the members this project calls.
package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** A read-only view of a map; every modifying method throws {@link UnsupportedOperationException}. */
public class UnmodifiableMap<K, V> implements Map<K, V> {

	/** The read-only view that all methods delegate to. */
	private final Map<K, V> view;

	/** Wraps the given map without copying it. */
	public UnmodifiableMap(Map<? extends K, ? extends V> map) {
		this.view = Collections.unmodifiableMap(map);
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
	public boolean containsKey(Object key) {
		return view.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return view.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return view.get(key);
	}

	@Override
	public V put(K key, V value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public V remove(Object key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<K> keySet() {
		return view.keySet();
	}

	@Override
	public Collection<V> values() {
		return view.values();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return view.entrySet();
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

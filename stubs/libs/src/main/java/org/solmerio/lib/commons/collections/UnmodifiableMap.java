// Stand-in for the maker's library class org.solmerio.lib.commons.collections.UnmodifiableMap (not served by any
// registry): only the members this project calls.
package org.solmerio.lib.commons.collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** A read-only view of a map; every modifying method throws {@link UnsupportedOperationException}. */
public class UnmodifiableMap<K, V> extends AbstractMap<K, V> {

	/** The read-only view that all methods delegate to. */
	private final Map<K, V> view;

	/** Wraps the given map without copying it. */
	public UnmodifiableMap(Map<? extends K, ? extends V> map) {
		this.view = Collections.unmodifiableMap(map);
	}

	@Override
	public V get(Object key) {
		return view.get(key);
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return view.entrySet();
	}
}

// Stand-in for the maker's library class org.solmerio.lib.commons.collections.ListMap (not served by any registry):
// only the members this project calls.
package org.solmerio.lib.commons.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** A map from keys to lists of values. */
public class ListMap<K, V> extends CollectionMap<K, V, List<V>> {

	/** Creates an empty map. */
	public ListMap() {
	}

	/** Creates a map holding copies of the given collections. */
	public ListMap(Map<K, ? extends Collection<V>> map) {
		for (Map.Entry<K, ? extends Collection<V>> entry : map.entrySet()) {
			addAll(entry.getKey(), entry.getValue());
		}
	}

	/** Creates a map holding one value for one key. */
	public static <K, V> ListMap<K, V> of(K key, V value) {
		ListMap<K, V> map = new ListMap<>();
		map.add(key, value);
		return map;
	}

	@Override
	protected List<V> createNewCollection() {
		return new ArrayList<>();
	}
}

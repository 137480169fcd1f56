// Stand-in for the maker's library class org.solmerio.lib.commons.collections.SetMap (not served by any registry):
// only the members this project calls.
package org.solmerio.lib.commons.collections;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A map from keys to sets of values. */
public class SetMap<K, V> extends CollectionMap<K, V, Set<V>> {

	/** Creates an empty map. */
	public SetMap() {
	}

	/** Creates a map holding copies of the given collections. */
	public SetMap(Map<K, ? extends Collection<V>> map) {
		for (Map.Entry<K, ? extends Collection<V>> entry : map.entrySet()) {
			addAll(entry.getKey(), entry.getValue());
		}
	}

	@Override
	protected Set<V> createNewCollection() {
		return new LinkedHashSet<>();
	}
}

package jc.lib.collection.map;

import java.util.HashMap;

/**
 * Maps each key to a list of values, in the order they were put. Keys may be null.
 */
public final class JcMultiMap<K, V> {
	private final HashMap<K, FastEqualsList<V>> mMap = new HashMap<>();

	/** Adds the value to the key's list. */
	public void put(final K pKey, final V pValue) {
		FastEqualsList<V> list = mMap.get(pKey);
		if (list == null) {
			list = new FastEqualsList<>();
			mMap.put(pKey, list);
		}
		list.add(pValue);
	}

	/** @return the values put for the key, or null for a key never put */
	public FastEqualsList<V> getValues(final K pKey) {
		return mMap.get(pKey);
	}
}

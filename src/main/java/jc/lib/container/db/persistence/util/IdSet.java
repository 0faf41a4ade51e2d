package jc.lib.container.db.persistence.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A set of objects compared by identity, not by equals. It records which objects one load or
 * save has already handled, which stops reference cycles.
 */
public class IdSet {
	private final Set<Object> mItems = Collections.newSetFromMap(new IdentityHashMap<>());

	public IdSet() {}

	public boolean contains(final Object pObject) {
		return mItems.contains(pObject);
	}

	/**
	 * @return true if the object was not in the set yet
	 */
	public boolean add(final Object pObject) {
		return mItems.add(pObject);
	}
}

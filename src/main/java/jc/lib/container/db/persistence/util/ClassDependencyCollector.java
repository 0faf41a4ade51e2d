package jc.lib.container.db.persistence.util;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Spliterator;

/**
 * Gathers an object and every entity it references, directly or through collection fields.
 */
public final class ClassDependencyCollector {
	private ClassDependencyCollector() {}

	/**
	 * Adds the object to the set of its class in the map, then does the same for the value of every
	 * reference field and every element of every collection field. Objects are told apart by
	 * identity: two distinct objects that are equal (such as two new projects, both id 0) are both
	 * collected, and both end up in the class's set. The set put into the map for a new class
	 * therefore compares by identity. The checked set records the visited objects (wrapped, so it
	 * compares them by identity too) and stops reference cycles.
	 */
	public static void dumpAllReferencedObjects(final HashMap<Class<?>, HashSet<Object>> pMap, final Object pObject, final HashSet<Object> pChecked, final ClassDescriptionManager pCDM) throws IllegalAccessException {
		if (pObject == null) return;
		if (!pChecked.add(new IdentityKey(pObject))) return;

		final Class<?> cls = pObject.getClass();
		pMap.computeIfAbsent(cls, k -> new IdentityHashSet()).add(pObject);

		final ClassDescription cd = pCDM.getClassDescription(cls);
		for (final Field f : cd.classReferences) {
			dumpAllReferencedObjects(pMap, f.get(pObject), pChecked, pCDM);
		}
		for (final Field f : cd.implicitClassReferences) {
			final Collection<?> items = (Collection<?>) f.get(pObject);
			if (items == null) continue;
			for (final Object item : items)
				dumpAllReferencedObjects(pMap, item, pChecked, pCDM);
		}
	}

	/**
	 * Wraps an object so that equals and hashCode go by identity.
	 */
	private static final class IdentityKey {
		private final Object mObject;

		IdentityKey(final Object pObject) {
			mObject = pObject;
		}
		@Override
		public boolean equals(final Object pObj) {
			return pObj instanceof IdentityKey && ((IdentityKey) pObj).mObject == mObject;
		}
		@Override
		public int hashCode() {
			return System.identityHashCode(mObject);
		}
	}

	/**
	 * A HashSet that compares its elements by identity.
	 */
	private static final class IdentityHashSet extends HashSet<Object> {
		private static final long serialVersionUID = 1L;

		private final Set<Object> mItems = Collections.newSetFromMap(new IdentityHashMap<>());

		IdentityHashSet() {}

		@Override
		public boolean add(final Object pE) {
			return mItems.add(pE);
		}
		@Override
		public boolean contains(final Object pO) {
			return mItems.contains(pO);
		}
		@Override
		public boolean remove(final Object pO) {
			return mItems.remove(pO);
		}
		@Override
		public int size() {
			return mItems.size();
		}
		@Override
		public boolean isEmpty() {
			return mItems.isEmpty();
		}
		@Override
		public void clear() {
			mItems.clear();
		}
		@Override
		public Iterator<Object> iterator() {
			return mItems.iterator();
		}
		@Override
		public Spliterator<Object> spliterator() {
			return mItems.spliterator();
		}
		@Override
		public Object[] toArray() {
			return mItems.toArray();
		}
		@Override
		public <T> T[] toArray(final T[] pA) {
			return mItems.toArray(pA);
		}
		@Override
		public Object clone() {
			final IdentityHashSet ret = new IdentityHashSet();
			ret.mItems.addAll(mItems);
			return ret;
		}
	}
}

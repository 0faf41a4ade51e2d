package jc.lib.container.db.persistence.util;

import java.util.HashMap;

/**
 * Holds one object per entity class and id, so every load of a row gives the same object.
 * Objects with the unassigned id 0 are not held. Safe for several threads.
 */
public class InstanceManager {
	private final HashMap<Class<?>, HashMap<Long, Object>> mObjects = new HashMap<>();

	public InstanceManager() {}

	/**
	 * Holds the object under its class and its mId; an object held before under the same key is
	 * replaced. An object with id 0 is ignored.
	 */
	public synchronized void registerObject(final Object pObject) throws IllegalAccessException {
		if (pObject == null) return;
		final long id = JcPAClass.getId(pObject);
		if (id == 0) return;
		mObjects.computeIfAbsent(pObject.getClass(), k -> new HashMap<>()).put(Long.valueOf(id), pObject);
	}

	/**
	 * @return the object held for the class and id, or null
	 */
	public synchronized <T> T getObject(final Class<T> pClass, final long pId) throws IllegalAccessException {
		final HashMap<Long, Object> objects = mObjects.get(pClass);
		if (objects == null) return null;
		return pClass.cast(objects.get(Long.valueOf(pId)));
	}

	/**
	 * Drops the object if it is the one held for its class and id.
	 */
	public synchronized void unregisterObject(final Object pObject) throws IllegalAccessException {
		if (pObject == null) return;
		final HashMap<Long, Object> objects = mObjects.get(pObject.getClass());
		if (objects == null) return;
		final Long id = Long.valueOf(JcPAClass.getId(pObject));
		if (objects.get(id) == pObject) objects.remove(id);
	}

	public synchronized void reset() {
		mObjects.clear();
	}
}

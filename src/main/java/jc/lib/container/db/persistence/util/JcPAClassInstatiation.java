package jc.lib.container.db.persistence.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;

import sun.reflect.ReflectionFactory;

/**
 * Creates entity objects for loaded rows.
 */
public final class JcPAClassInstatiation {
	private JcPAClassInstatiation() {}

	/** The constructor used per class, found once. */
	private static final ConcurrentHashMap<Class<?>, Constructor<?>> sConstructors = new ConcurrentHashMap<>();

	/**
	 * Creates an object of the class with its no-argument constructor. A class without one (such
	 * as TimeSlot) is created without running any of its constructors or field initializers; its
	 * fields keep their zero values until they are filled.
	 * @throws IllegalStateException (unchecked) if creating the object fails
	 */
	public static <T> T createInstance(final Class<T> pClass) throws IllegalAccessException {
		final Constructor<?> ctor = sConstructors.computeIfAbsent(pClass, JcPAClassInstatiation::findConstructor);
		try {
			return pClass.cast(ctor.newInstance());
		} catch (final InvocationTargetException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw new IllegalStateException("Constructor of [" + pClass.getName() + "] failed!", cause);
		} catch (final InstantiationException e) {
			throw new IllegalStateException("Class [" + pClass.getName() + "] cannot be instantiated!", e);
		}
	}

	/**
	 * @return the class's own no-argument constructor, else a constructor that only runs Object()
	 */
	private static Constructor<?> findConstructor(final Class<?> pClass) {
		try {
			final Constructor<?> ctor = pClass.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor;
		} catch (final NoSuchMethodException e) {
			try {
				final Constructor<?> ctor = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(pClass, Object.class.getDeclaredConstructor());
				ctor.setAccessible(true);
				return ctor;
			} catch (final NoSuchMethodException e2) {
				throw new IllegalStateException("Object has no constructor?!", e2);
			}
		}
	}
}

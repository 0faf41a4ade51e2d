package jc.lib.container.db.persistence.util;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * Reflection helpers for entity classes.
 */
public final class JcPAClass {
	private JcPAClass() {}

	/** Name of the id field every entity declares. */
	static final String ID_FIELD_NAME = "mId";

	/** The accessible id field per class, looked up once. */
	private static final ClassValue<Field> sIdFields = new ClassValue<>() {
		@Override
		protected Field computeValue(final Class<?> pClass) {
			for (Class<?> c = pClass; c != null; c = c.getSuperclass()) {
				try {
					final Field f = c.getDeclaredField(ID_FIELD_NAME);
					f.setAccessible(true);
					return f;
				} catch (final NoSuchFieldException e) { /* look in the super class */ }
			}
			throw new IllegalArgumentException("Class [" + pClass.getName() + "] has no field " + ID_FIELD_NAME + "!");
		}
	};

	/**
	 * @return true for primitives, their wrappers, String, Date and enums: values that are stored in
	 *         a column of their own and are no entity
	 */
	public static boolean isPrimitiveType(final Class<?> pClass) {
		return pClass.isPrimitive()
				|| pClass == Boolean.class || pClass == Character.class
				|| pClass == Byte.class || pClass == Short.class || pClass == Integer.class || pClass == Long.class
				|| pClass == Float.class || pClass == Double.class
				|| pClass == String.class
				|| Date.class.isAssignableFrom(pClass)
				|| Enum.class.isAssignableFrom(pClass);
	}

	/**
	 * Sets the (final) field mId of the instance.
	 */
	public static void setId(final Object pInstance, final long pId) throws IllegalAccessException {
		getIdField(pInstance.getClass()).setLong(pInstance, pId);
	}

	/**
	 * @return the value of the instance's field mId
	 */
	static long getId(final Object pInstance) throws IllegalAccessException {
		return getIdField(pInstance.getClass()).getLong(pInstance);
	}

	/**
	 * @return the accessible field mId of the class or one of its super classes
	 */
	static Field getIdField(final Class<?> pClass) {
		return sIdFields.get(pClass);
	}
}

package jc.lib.lang.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class JcUField {
	private JcUField() {}

	/**
	 * @return the class of the type argument at pIndex of the field's generic type, such as the
	 *         element type of a List field
	 */
	public static Class<?> getGenericType(Field pField, int pIndex) {
		final Type type = pField.getGenericType();
		if (!(type instanceof ParameterizedType)) throw new IllegalArgumentException("Field [" + pField + "] has no type arguments!");
		Type arg = ((ParameterizedType) type).getActualTypeArguments()[pIndex];
		if (arg instanceof ParameterizedType) arg = ((ParameterizedType) arg).getRawType();
		if (!(arg instanceof Class)) throw new IllegalArgumentException("Type argument [" + arg + "] of field [" + pField + "] is no class!");
		return (Class<?>) arg;
	}
}

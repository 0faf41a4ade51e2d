/*
 * Array helpers: a collection copied into an Object array, and a membership test.
 */
package jc.lib.lang.variable;

import java.util.Collection;
import java.util.Objects;

public final class JcUArray {
	private JcUArray() {}

	public static <T> Object[] convertToArray(Collection<T> pItems) {
		return pItems.toArray();
	}

	@SafeVarargs
	public static <T> boolean contains(T pItem, T... pArray) {
		if (pArray == null) return false;
		// Objects.equals lets a null item match a null entry.
		for (final T t : pArray)
			if (Objects.equals(t, pItem)) return true;
		return false;
	}
}

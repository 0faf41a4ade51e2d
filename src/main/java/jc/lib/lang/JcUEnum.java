package jc.lib.lang;

/**
 * Helpers for enums.
 */
public final class JcUEnum {
	private JcUEnum() {}

	/** @return the constant of that exact name, or the default when the name is null, empty or unknown */
	public static <E extends Enum<E>> E resolve(final Class<E> pClass, final String pName, final E pDefault) {
		if (pName == null || pName.isEmpty()) return pDefault;
		for (final E e : pClass.getEnumConstants())
			if (e.name().equals(pName)) return e;
		return pDefault;
	}
}

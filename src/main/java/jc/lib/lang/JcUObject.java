package jc.lib.lang;

import java.util.function.IntSupplier;

/**
 * Null-safe helpers for objects.
 */
public final class JcUObject {
	private JcUObject() {}

	/** @return the first item that is not null, or null if there is none */
	@SafeVarargs
	public static <T> T getFirstNotNull(final T... pItems) {
		if (pItems == null) return null;
		for (final T t : pItems)
			if (t != null) return t;
		return null;
	}

	/** Compares two items; nulls sort last. */
	public static <T extends Comparable<? super T>> int compareTo(final T pA, final T pB) {
		if (pA == pB) return 0;
		if (pA == null) return 1;
		if (pB == null) return -1;
		return pA.compareTo(pB);
	}

	/** @return the first non-zero result of the comparisons, run in order, or 0 if all are 0 */
	public static int compareToCascading(final IntSupplier... pComparisons) {
		for (final IntSupplier c : pComparisons) {
			final int ret = c.getAsInt();
			if (ret != 0) return ret;
		}
		return 0;
	}
}

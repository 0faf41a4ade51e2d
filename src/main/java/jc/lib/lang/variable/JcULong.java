package jc.lib.lang.variable;

/**
 * Helpers for longs.
 */
public final class JcULong {
	private JcULong() {}

	/** Compares two longs numerically. */
	public static int compare(final long pA, final long pB) {
		return Long.compare(pA, pB);
	}
}

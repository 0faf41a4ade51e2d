package jc.lib.aop.lombok.java.lang;

/**
 * Static helpers for any object.
 */
public final class JcAObject {
	private JcAObject() {}

	/** @return pValue unless it is null, else pFallback */
	public static <T> T Δor(final T pValue, final T pFallback) {
		return pValue != null ? pValue : pFallback;
	}
}

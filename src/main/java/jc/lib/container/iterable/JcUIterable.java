package jc.lib.container.iterable;

import jc.lib.lang.lambdas.JcULambda.JcGenericLambdaTest;

/**
 * Helpers for iterables.
 */
public final class JcUIterable {
	private JcUIterable() {}

	/** @return the first item the test accepts (null items are passed to the test too), or null */
	public static <T> T find(final Iterable<T> pItems, final JcGenericLambdaTest<T> pTest) {
		if (pItems == null) return null;
		for (final T t : pItems)
			if (pTest.run(t)) return t;
		return null;
	}
}

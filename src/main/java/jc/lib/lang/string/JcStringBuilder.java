package jc.lib.lang.string;

import jc.lib.lang.lambdas.JcULambda.JcLambda_TrU;

/**
 * Joins items with a separator between them.
 */
public final class JcStringBuilder {
	private final String		mSeparator;
	private final StringBuilder	mBuilder	= new StringBuilder();
	private boolean				mHasItems	= false;

	public JcStringBuilder(final String pSeparator) {
		mSeparator = pSeparator == null ? "" : pSeparator;
	}

	/** Appends the item, preceded by the separator unless it is the first. */
	public JcStringBuilder appendItem(final String pItem) {
		if (mHasItems) mBuilder.append(mSeparator);
		mBuilder.append(pItem);
		mHasItems = true;
		return this;
	}

	@Override
	public String toString() {
		return mBuilder.toString();
	}

	/** @return the numbers joined by the separator, e.g. "1,2,3" */
	public static String buildFromArray(final String pSeparator, final int... pItems) {
		final JcStringBuilder sb = new JcStringBuilder(pSeparator);
		if (pItems != null) for (final int i : pItems)
			sb.appendItem(String.valueOf(i));
		return sb.toString();
	}

	/** @return the items joined by the separator */
	public static String buildFromIterable(final String pSeparator, final Iterable<String> pItems) {
		final JcStringBuilder sb = new JcStringBuilder(pSeparator);
		if (pItems != null) for (final String s : pItems)
			sb.appendItem(s);
		return sb.toString();
	}

	/** @return the items, each turned into text by pToString, joined by the separator */
	public static <T> String buildFromIterable(final String pSeparator, final Iterable<T> pItems, final JcLambda_TrU<T, String> pToString) {
		final JcStringBuilder sb = new JcStringBuilder(pSeparator);
		if (pItems != null) for (final T t : pItems)
			sb.appendItem(pToString.run(t));
		return sb.toString();
	}
}

package jc.lib.lang.date;

/**
 * Units a duration is written in (see {@link JcUDuration}).
 */
public enum JcTimeUnit {
	HOUR(60 * 60 * 1000L, "h"), //
	MINUTE(60 * 1000L, "m"), //
	SECOND(1000L, "s");

	/** length of one unit in milliseconds */
	final long		mMillis;
	/** symbol written after the value */
	final String	mSymbol;

	private JcTimeUnit(final long pMillis, final String pSymbol) {
		mMillis = pMillis;
		mSymbol = pSymbol;
	}
}

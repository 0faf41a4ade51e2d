package jc.lib.lang.date;

/**
 * Layouts for {@link JcUDuration#toStringRev(java.time.Duration, JcTimeUnitConfig)}: the units
 * written, largest first, and the separator between them.
 */
public enum JcTimeUnitConfig {
	/** hours without upper bound, then minutes: "3:05" */
	OPEN_HOURS_MINUTES(":", JcTimeUnit.HOUR, JcTimeUnit.MINUTE);

	final String		mSeparator;
	final JcTimeUnit[]	mUnits;

	private JcTimeUnitConfig(final String pSeparator, final JcTimeUnit... pUnits) {
		mSeparator = pSeparator;
		mUnits = pUnits;
	}
}

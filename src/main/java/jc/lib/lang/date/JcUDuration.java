package jc.lib.lang.date;

import java.time.Duration;

/**
 * Writes durations as text.
 */
public final class JcUDuration {
	private JcUDuration() {}

	/**
	 * Writes the duration in the given units, largest first. The first unit has no upper bound, the
	 * others are zero-padded to 2 digits; each value is followed by the unit's symbol and the parts
	 * are separated by a space: (HOUR, MINUTE) → "3h 05m", (HOUR, MINUTE, SECOND) → "3h 05m 07s". The
	 * remainder below the smallest unit is cut off. Negative durations get a leading '-'.
	 * @return null for a null duration
	 */
	public static String formatDuration(final Duration pDuration, final JcTimeUnit... pUnits) {
		if (pDuration == null) return null;
		return format(pDuration, " ", true, pUnits);
	}

	/**
	 * Writes the duration in the layout of the config, e.g. {@link JcTimeUnitConfig#OPEN_HOURS_MINUTES}
	 * → "3:05".
	 * @return null for a null duration
	 */
	public static String toStringRev(final Duration pDuration, final JcTimeUnitConfig pConfig) {
		if (pDuration == null) return null;
		return format(pDuration, pConfig.mSeparator, false, pConfig.mUnits);
	}

	private static String format(final Duration pDuration, final String pSeparator, final boolean pWithSymbols, final JcTimeUnit... pUnits) {
		final long millis = pDuration.toMillis();
		long rest = Math.abs(millis);
		final StringBuilder sb = new StringBuilder();
		if (millis < 0) sb.append('-');
		for (int i = 0; i < pUnits.length; i++) {
			final JcTimeUnit unit = pUnits[i];
			final long value = rest / unit.mMillis;
			rest = rest % unit.mMillis;
			if (i > 0) sb.append(pSeparator);
			sb.append(i == 0 ? String.valueOf(value) : String.format("%02d", Long.valueOf(value)));
			if (pWithSymbols) sb.append(unit.mSymbol);
		}
		return sb.toString();
	}
}

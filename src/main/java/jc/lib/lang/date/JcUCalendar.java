package jc.lib.lang.date;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

/**
 * Calendar arithmetic on dates.
 */
public final class JcUCalendar {
	private JcUCalendar() {}

	/** @return the time from start to end, or null if either is null (an open slot) */
	public static Duration dates2duration(final Date pStart, final Date pEnd) {
		if (pStart == null || pEnd == null) return null;
		return Duration.ofMillis(pEnd.getTime() - pStart.getTime());
	}

	/**
	 * Changes the fields of a date. Per field: null keeps it, a number such as "10" sets it (the
	 * month counts from 1 as people write it, so "10" is October), a signed number such as "+1" or
	 * "-1" adds to it. Fields are applied from year down to milliseconds.
	 * @return a calendar holding the changed date
	 */
	public static Calendar modifyDate(final Date pDate, final String pYear, final String pMonth, final String pDay, final String pHour, final String pMinute, final String pSecond, final String pMillis) {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(pDate);
		modifyField(cal, Calendar.YEAR, pYear, 0);
		modifyField(cal, Calendar.MONTH, pMonth, -1);
		modifyField(cal, Calendar.DAY_OF_MONTH, pDay, 0);
		modifyField(cal, Calendar.HOUR_OF_DAY, pHour, 0);
		modifyField(cal, Calendar.MINUTE, pMinute, 0);
		modifyField(cal, Calendar.SECOND, pSecond, 0);
		modifyField(cal, Calendar.MILLISECOND, pMillis, 0);
		cal.getTimeInMillis(); // resolves pending sets
		return cal;
	}

	private static void modifyField(final Calendar pCal, final int pField, final String pValue, final int pSetOffset) {
		if (pValue == null) return;
		final String v = pValue.trim();
		final int number = Integer.parseInt(v);
		if (v.startsWith("+") || v.startsWith("-")) pCal.add(pField, number);
		else pCal.set(pField, number + pSetOffset);
	}
}

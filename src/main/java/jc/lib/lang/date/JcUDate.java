package jc.lib.lang.date;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date formats (shared by the request threads, so each formats under its lock) and date helpers.
 */
public final class JcUDate {
	private JcUDate() {}

	/** "yyyy-MM-dd HH:mm:ss.SSS" */
	public static final DateFormat	SCIENTIFIC_LONG		= new JcSharedDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/** "yyyy-MM-dd" */
	public static final DateFormat	SCIENTIFIC_SHORT	= new JcSharedDateFormat("yyyy-MM-dd");
	/** "dd.MM.yyyy" */
	public static final DateFormat	GERMAN_DATE_FORMAT	= new JcSharedDateFormat("dd.MM.yyyy");
	/** "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC; holds no '+' or space, so it may go unencoded into a URL */
	public static final DateFormat	JSON_FORMAT2		= createUtcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	private static DateFormat createUtcFormat(final String pPattern) {
		final SimpleDateFormat ret = new JcSharedDateFormat(pPattern);
		ret.setTimeZone(TimeZone.getTimeZone("UTC"));
		return ret;
	}

	/** Compares two dates; nulls sort last. */
	public static int compareTo_nullLast(final Date pA, final Date pB) {
		if (pA == pB) return 0;
		if (pA == null) return 1;
		if (pB == null) return -1;
		return Long.compare(pA.getTime(), pB.getTime());
	}

	/** @return the year of the date */
	public static int getYear(final Date pDate) {
		return toCalendar(pDate).get(Calendar.YEAR);
	}

	/** @return the quarter of the date, 1 to 4 */
	public static int getQuarter(final Date pDate) {
		return toCalendar(pDate).get(Calendar.MONTH) / 3 + 1;
	}

	/** @return the date moved by the given number of months (negative goes back) */
	public static Date addMonths(final Date pDate, final int pMonths) {
		final Calendar cal = toCalendar(pDate);
		cal.add(Calendar.MONTH, pMonths);
		return cal.getTime();
	}

	/** @return true if both dates fall on the same calendar day; false if either is null */
	public static boolean equalsDay(final Date pA, final Date pB) {
		if (pA == null || pB == null) return false;
		final Calendar a = toCalendar(pA);
		final Calendar b = toCalendar(pB);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** @return the full name of the week day in the default locale, e.g. "Monday" */
	public static String getWeekDayName(final Date pDate) {
		return new SimpleDateFormat("EEEE").format(pDate);
	}

	private static Calendar toCalendar(final Date pDate) {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(pDate);
		return cal;
	}
}

/*
 * Shared formatters: a number format with at most two fraction digits and a space as grouping
 * separator, three date and time patterns, and a date helper that accepts null.
 */
package jc.io.net.http.projectmanager.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

import jc.lib.lang.date.JcSharedDateFormat;

public class PMUtil {
	
	public static final DecimalFormat DECIMALFORMAT;
	
	static {
		// The # fraction digits drop trailing zeros, so 2.0 prints as 2 and 2.5 prints with one
		// fraction digit.
		DecimalFormat formatter = new DecimalFormat("#.##");
		DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

		symbols.setGroupingSeparator(' ');
		formatter.setDecimalFormatSymbols(symbols);
		DECIMALFORMAT = formatter;
	}

	public static final SimpleDateFormat DATEFORMAT = new JcSharedDateFormat("yyyy.MM.dd (EEE)");
	public static final SimpleDateFormat DATEFORMAT_NWD = new JcSharedDateFormat("dd.MM.yy"); // NWD == NO_WEEK_DAY
	public static final SimpleDateFormat TIMEFORMAT = new JcSharedDateFormat("HH:mm");
	
	public static String asDate(Date pDate) {
		// A null date yields an empty string instead of an exception.
		if (pDate == null) return "";
		return DATEFORMAT.format(pDate);
	}
}

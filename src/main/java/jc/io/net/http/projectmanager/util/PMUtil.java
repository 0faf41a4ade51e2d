package jc.io.net.http.projectmanager.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PMUtil {
	
	public static final DecimalFormat DECIMALFORMAT;
	
	static {
		DecimalFormat formatter = new DecimalFormat("#.##");
		DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

		symbols.setGroupingSeparator(' ');
		formatter.setDecimalFormatSymbols(symbols);
		DECIMALFORMAT = formatter;
	}

	public static final SimpleDateFormat DATEFORMAT = new SharedDateFormat("yyyy.MM.dd (EEE)");
	public static final SimpleDateFormat DATEFORMAT_NWD = new SharedDateFormat("dd.MM.yy"); // NWD == NO_WEEK_DAY
	public static final SimpleDateFormat TIMEFORMAT = new SharedDateFormat("HH:mm");

	/** The server's request threads share these formats, so each one formats under its own lock. */
	@SuppressWarnings("serial")
	private static class SharedDateFormat extends SimpleDateFormat {
		SharedDateFormat(final String pPattern) {
			super(pPattern);
		}
		@Override public synchronized StringBuffer format(final Date pDate, final StringBuffer pTo, final FieldPosition pPos) {
			return super.format(pDate, pTo, pPos);
		}
	}
	
	public static String asDate(Date pDate) {
		if (pDate == null) return "";
		return DATEFORMAT.format(pDate);
	}
}

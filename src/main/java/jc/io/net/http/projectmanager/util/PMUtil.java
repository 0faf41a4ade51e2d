package jc.io.net.http.projectmanager.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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

	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy.MM.dd (EEE)");
	public static final SimpleDateFormat DATEFORMAT_NWD = new SimpleDateFormat("dd.MM.yy"); // NWD == NO_WEEK_DAY
	public static final SimpleDateFormat TIMEFORMAT = new SimpleDateFormat("HH:mm");
	
	public static String asDate(Date pDate) {
		if (pDate == null) return "";
		return DATEFORMAT.format(pDate);
	}
}

package jc.lib.lang.date;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A SimpleDateFormat that formats under its own lock, so the server's request threads may share one. */
@SuppressWarnings("serial")
public class JcSharedDateFormat extends SimpleDateFormat {
	public JcSharedDateFormat(final String pPattern) {
		super(pPattern);
	}

	@Override public synchronized StringBuffer format(final Date pDate, final StringBuffer pTo, final FieldPosition pPos) {
		return super.format(pDate, pTo, pPos);
	}
}

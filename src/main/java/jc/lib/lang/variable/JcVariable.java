package jc.lib.lang.variable;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jc.lib.io.textencoded.html.JcUHtml;
import jc.lib.java.lang.exceptions.clientside.JcXClientSideException;
import jc.lib.java.lang.exceptions.clientside.parameter.JcXParameterMissingException;
import jc.lib.lang.date.JcUDate;

/**
 * The value of a request parameter, with conversions. A missing parameter gives a variable that
 * {@link #isNull()}. A repeated parameter keeps all its values ({@link #toStringArray()}); the other
 * methods read the first one.
 * <p>
 * Conversions without a default throw {@link JcXParameterMissingException} (HTTP 400) when the value is
 * missing or blank, and a {@link JcXClientSideException} with code 400 when it cannot be parsed.
 * Conversions with a default return the default in all those cases.
 */
public class JcVariable {

	/** Local-time patterns accepted by {@link #toDate()} after {@link JcUDate#JSON_FORMAT2}: datetime-local with and without seconds, then the date input. */
	private static final String[] LOCAL_DATE_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd" };

	private final String		mName;
	private final List<String>	mValues;

	/**
	 * @param pName the parameter name, used in error messages
	 * @param pValues the values in request order; null or empty if the parameter is missing
	 */
	public JcVariable(final String pName, final List<String> pValues) {
		mName = pName;
		mValues = pValues == null ? Collections.emptyList() : pValues;
	}

	/** @return true when the parameter is missing */
	public boolean isNull() {
		return mValues.isEmpty() || mValues.get(0) == null;
	}

	/** @return the (first) value, null when the parameter is missing */
	@Override
	public String toString() {
		return mValues.isEmpty() ? null : mValues.get(0);
	}

	/** @return the value, or the default when it is missing or empty */
	public String toString(final String pDefault) {
		final String v = toString();
		return v == null || v.isEmpty() ? pDefault : v;
	}

	/** @return all values of a repeated parameter; an empty array when it is missing */
	public String[] toStringArray() {
		return mValues.toArray(new String[0]);
	}

	public int toInt() {
		final String v = requireValue();
		try {
			return Integer.parseInt(v);
		} catch (final NumberFormatException e) {
			throw invalid(v, "an integer");
		}
	}

	/** @return the value, or the default when it is missing, empty or no integer */
	public int toInt(final int pDefault) {
		final String v = trimmedOrNull();
		if (v == null) return pDefault;
		try {
			return Integer.parseInt(v);
		} catch (final NumberFormatException e) {
			return pDefault;
		}
	}

	public long toLong() {
		final String v = requireValue();
		try {
			return Long.parseLong(v);
		} catch (final NumberFormatException e) {
			throw invalid(v, "an integer");
		}
	}

	/** @return the value, or the default when it is missing, empty or no integer */
	public long toLong(final long pDefault) {
		final String v = trimmedOrNull();
		if (v == null) return pDefault;
		try {
			return Long.parseLong(v);
		} catch (final NumberFormatException e) {
			return pDefault;
		}
	}

	/** @return the value, or null when it is missing, empty or "null" */
	public Long toLongR() {
		final String v = trimmedOrNull();
		if (v == null || "null".equals(v)) return null;
		try {
			return Long.valueOf(v);
		} catch (final NumberFormatException e) {
			throw invalid(v, "an integer");
		}
	}

	/** @return the value, or null when it is missing, empty or "null" */
	public Float toFloatR() {
		final String v = trimmedOrNull();
		if (v == null || "null".equals(v)) return null;
		try {
			return Float.valueOf(v);
		} catch (final NumberFormatException e) {
			throw invalid(v, "a number");
		}
	}

	/** @return true for "true" and "on", false for "false" and "off" (case ignored) */
	public boolean toBool() {
		final String v = requireValue();
		final Boolean b = parseBool(v);
		if (b == null) throw invalid(v, "a boolean");
		return b.booleanValue();
	}

	/** @return as {@link #toBool()}, or the default when the value is missing, empty or no boolean */
	public boolean toBool(final boolean pDefault) {
		final String v = trimmedOrNull();
		final Boolean b = v == null ? null : parseBool(v);
		return b == null ? pDefault : b.booleanValue();
	}

	/** @return the enum constant with exactly this name */
	public <E extends Enum<E>> E toEnum(final Class<E> pEnumClass) {
		final String v = requireValue();
		try {
			return Enum.valueOf(pEnumClass, v);
		} catch (final IllegalArgumentException e) {
			throw invalid(v, "a " + pEnumClass.getSimpleName());
		}
	}

	/**
	 * Parses, in this order, {@link JcUDate#JSON_FORMAT2} (UTC), then the local-time formats
	 * "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm" (datetime-local input) and "yyyy-MM-dd" (date input).
	 * The whole text must match, non-lenient.
	 * @return the date, null when the value is empty or a null default
	 */
	public Date toDate() {
		if (mValues.isEmpty()) throw new JcXParameterMissingException(mName);
		final String v = isNull() ? "" : toString().trim();
		if (v.isEmpty()) return null;

		final DateFormat json = (DateFormat) JcUDate.JSON_FORMAT2.clone(); // DateFormat is not thread-safe
		Date ret = parseFully(json, v);
		for (int i = 0; ret == null && i < LOCAL_DATE_PATTERNS.length; i++) {
			ret = parseFully(new SimpleDateFormat(LOCAL_DATE_PATTERNS[i]), v);
		}
		if (ret == null) throw invalid(v, "a date (yyyy-MM-dd, yyyy-MM-ddTHH:mm[:ss] or yyyy-MM-ddTHH:mm:ss.SSSZ)");
		return ret;
	}

	private static Date parseFully(final DateFormat pFormat, final String pText) {
		pFormat.setLenient(false);
		final ParsePosition pos = new ParsePosition(0);
		final Date d = pFormat.parse(pText, pos);
		if (d == null || pos.getErrorIndex() >= 0 || pos.getIndex() != pText.length()) return null;
		return d;
	}

	private static Boolean parseBool(final String pValue) {
		if ("true".equalsIgnoreCase(pValue) || "on".equalsIgnoreCase(pValue)) return Boolean.TRUE;
		if ("false".equalsIgnoreCase(pValue) || "off".equalsIgnoreCase(pValue)) return Boolean.FALSE;
		return null;
	}

	/** @return the trimmed value, null if it is missing or blank */
	private String trimmedOrNull() {
		final String v = toString();
		if (v == null) return null;
		final String t = v.trim();
		return t.isEmpty() ? null : t;
	}

	private String requireValue() {
		final String v = trimmedOrNull();
		if (v == null) throw new JcXParameterMissingException(mName);
		return v;
	}

	/** The value is HTML-escaped because the error page shows the message as HTML. */
	private JcXClientSideException invalid(final String pValue, final String pExpected) {
		return new JcXClientSideException(400, "Parameter [" + mName + "] value [" + JcUHtml.escapeHTML(pValue) + "] is not " + pExpected + "!");
	}
}

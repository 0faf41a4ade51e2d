package jc.lib.io.textencoded.http.server3.exchange.request;

import java.util.HashMap;
import java.util.List;

/**
 * The cookies a request carries (its "Cookie" headers). For a repeated name the first value wins.
 */
public class JcHttpCookies {

	private final HashMap<String, String> mName2Value = new HashMap<>();

	JcHttpCookies(final List<String> pCookieHeaders) {
		if (pCookieHeaders == null) return;
		for (final String header : pCookieHeaders) {
			if (header == null) continue;
			for (final String pair : header.split(";")) {
				final int eq = pair.indexOf('=');
				if (eq < 0) continue;
				final String name = pair.substring(0, eq).trim();
				String value = pair.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
				mName2Value.putIfAbsent(name, value);
			}
		}
	}

	/** @return the value of that cookie as a Long, null when it is absent or not a number */
	public Long getSessionId(final String pCookieName) {
		final String value = mName2Value.get(pCookieName);
		if (value == null) return null;
		try {
			return Long.valueOf(value);
		} catch (final NumberFormatException e) {
			return null;
		}
	}
}

package jc.lib.io.textencoded.http.server3.exchange.request;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import jc.lib.java.lang.exceptions.clientside.JcXClientSideException;
import jc.lib.lang.variable.JcVariable;

/**
 * The parameters of a request: the query string, then a form-urlencoded POST body, URL-decoded as
 * UTF-8. A name may occur several times; its values keep their order.
 */
public class JcHttpParameters {

	private final LinkedHashMap<String, List<String>> mName2Values = new LinkedHashMap<>();

	/**
	 * @param pEncodedSources url-encoded "a=b&amp;c=d" texts; null entries are skipped
	 * @throws JcXClientSideException (400) if a text holds a malformed %-escape
	 */
	JcHttpParameters(final String... pEncodedSources) {
		for (final String source : pEncodedSources) {
			if (source == null || source.isEmpty()) continue;
			for (final String pair : source.split("&")) {
				if (pair.isEmpty()) continue;
				final int eq = pair.indexOf('=');
				final String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				final String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				mName2Values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
		}
	}

	private static String decode(final String pText) {
		try {
			return URLDecoder.decode(pText, StandardCharsets.UTF_8);
		} catch (final IllegalArgumentException e) {
			throw new JcXClientSideException(400, "Malformed URL encoding in the request parameters: " + e.getMessage());
		}
	}

	/** @return the parameter; never null. A missing one {@link JcVariable#isNull()}. */
	public JcVariable getValue(final String pName) {
		final List<String> values = mName2Values.get(pName);
		return new JcVariable(pName, values == null ? null : Collections.unmodifiableList(values));
	}

	/**
	 * @param pDefault the value used when the parameter is missing (its String.valueOf, e.g. "0" or false);
	 *        null gives a null value that {@link JcVariable#isNull()} and that {@link JcVariable#toDate()}
	 *        returns as null
	 * @return the parameter; never null
	 */
	public JcVariable getValue(final String pName, final Object pDefault) {
		final List<String> values = mName2Values.get(pName);
		if (values != null) return new JcVariable(pName, Collections.unmodifiableList(values));
		return new JcVariable(pName, Collections.singletonList(pDefault == null ? null : String.valueOf(pDefault)));
	}
}

package jc.lib.io.textencoded.http.server3.exchange.request;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;

/**
 * The request side of an exchange.
 */
public class JcHttpRequest {

	private final HttpExchange	mExchange;
	private JcHttpParameters	mParameters;
	private JcHttpCookies		mCookies;

	/** Wraps the request of the JDK exchange; called by the server. */
	public JcHttpRequest(final HttpExchange pExchange) {
		mExchange = pExchange;
	}

	public HttpExchange getNativeHttpExchange() {
		return mExchange;
	}

	/** @return the URL-decoded request path without the query string, e.g. "/project/edit" */
	public String getFileWithoutOptions() {
		final String path = mExchange.getRequestURI().getPath();
		return path == null ? "" : path;
	}

	/**
	 * Parses the query string and, for a POST with Content-Type application/x-www-form-urlencoded, the
	 * body (read on the first call).
	 * @throws jc.lib.java.lang.exceptions.clientside.JcXClientSideException (400) on malformed %-escapes
	 */
	public JcHttpParameters getParameters() throws IOException {
		if (mParameters == null) {
			final URI uri = mExchange.getRequestURI();
			String body = null;
			final String contentType = mExchange.getRequestHeaders().getFirst("Content-Type");
			if ("POST".equalsIgnoreCase(mExchange.getRequestMethod()) && contentType != null && contentType.trim().toLowerCase().startsWith("application/x-www-form-urlencoded")) {
				try (InputStream is = mExchange.getRequestBody()) {
					body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			mParameters = new JcHttpParameters(uri.getRawQuery(), body);
		}
		return mParameters;
	}

	/** @return the cookies of the request */
	public JcHttpCookies getCookie() {
		if (mCookies == null) mCookies = new JcHttpCookies(mExchange.getRequestHeaders().get("Cookie"));
		return mCookies;
	}
}

package jc.lib.io.textencoded.http.server3.exchange;

import com.sun.net.httpserver.HttpExchange;

import jc.lib.io.textencoded.http.server3.exchange.request.JcHttpRequest;
import jc.lib.io.textencoded.http.server3.exchange.response.JcHttpResponse;

/**
 * One request and its (buffered) response.
 */
public class JcHttpExchange {

	public final JcHttpRequest	Request;
	public final JcHttpResponse	Response;

	/** Wraps the JDK exchange; called by the server. */
	public JcHttpExchange(final HttpExchange pExchange) {
		Request = new JcHttpRequest(pExchange);
		Response = new JcHttpResponse(pExchange);
	}
}

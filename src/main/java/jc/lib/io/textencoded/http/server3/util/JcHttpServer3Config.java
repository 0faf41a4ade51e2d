package jc.lib.io.textencoded.http.server3.util;

import jc.lib.io.textencoded.http.server3.exchange.JcHttpExchange;
import jc.lib.lang.lambdas.JcULambda;

/**
 * Settings of a {@link jc.lib.io.textencoded.http.server3.JcHttpServer3}; set the fields before creating the server.
 */
public class JcHttpServer3Config {

	/** The TCP port to listen on. */
	public int	Port			= 8080;
	/** true: listen on the loopback address only; false: on all addresses. */
	public boolean	LocalPortOnly	= true;
	/** Number of threads that handle requests. */
	public int	ThreadPoolSize	= 10;

	/** Handles every request; the response is sent after it returns, whatever it returns. */
	public JcULambda.JcLambda_TrU<JcHttpExchange, Boolean>	HttpHandlerLambda;
	/** Receives every Throwable that escapes request handling (then the client gets a 500 if nothing was sent yet). */
	public JcULambda.JcLambda_T<Throwable>					HttpErrorLambda;
}

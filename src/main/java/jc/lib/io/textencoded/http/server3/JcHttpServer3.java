package jc.lib.io.textencoded.http.server3;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jc.lib.io.textencoded.http.enums.JcEHttpStatusCode;
import jc.lib.io.textencoded.http.server3.exchange.JcHttpExchange;
import jc.lib.io.textencoded.http.server3.util.JcHttpServer3Config;

/**
 * An HTTP server on the JDK's {@link HttpServer}. Every request goes to the config's HttpHandlerLambda;
 * the buffered response is sent after it returns. A Throwable that escapes goes to HttpErrorLambda, the
 * client then gets a bodiless 500 (if nothing was sent yet), and the exchange is closed.
 */
public class JcHttpServer3 {

	private final JcHttpServer3Config	mConfig;
	private final HttpServer			mServer;
	private final ExecutorService		mExecutor;

	/** Binds the port (loopback only if LocalPortOnly, else all addresses); {@link #start()} starts serving. */
	public JcHttpServer3(final JcHttpServer3Config pConfig) throws IOException {
		mConfig = pConfig;
		final InetSocketAddress address = pConfig.LocalPortOnly ? new InetSocketAddress(InetAddress.getLoopbackAddress(), pConfig.Port) : new InetSocketAddress(pConfig.Port);
		mServer = HttpServer.create(address, 0);
		mExecutor = Executors.newFixedThreadPool(pConfig.ThreadPoolSize);
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
	}

	public void start() {
		mServer.start();
	}

	private void handle(final HttpExchange pNative) {
		try {
			final JcHttpExchange exchange = new JcHttpExchange(pNative);
			mConfig.HttpHandlerLambda.run(exchange); // the result is not needed: the response is set either way
			exchange.Response.send();
		} catch (final Throwable t) {
			reportError(t);
			try {
				pNative.sendResponseHeaders(JcEHttpStatusCode._500_INTERNAL_SERVER_ERROR.mCode, -1);
			} catch (final IOException | RuntimeException e) {
				// headers went out already or the connection is gone; the error itself was reported above
			}
		} finally {
			pNative.close();
		}
	}

	private void reportError(final Throwable pThrowable) {
		try {
			if (mConfig.HttpErrorLambda != null) {
				mConfig.HttpErrorLambda.run(pThrowable);
				return;
			}
		} catch (final Throwable t) {
			t.addSuppressed(pThrowable);
			t.printStackTrace();
			return;
		}
		pThrowable.printStackTrace();
	}
}
